package com.lanvelor.fnsdk.core;

/**
 * Answer of an SDK call: code 0 is success, any other code a failure or cancel.
 */
public interface SsjjFNListener {
    /**
     * Compare code with SsjjFNSDK.CODE_SUCCEED (0); params may carry result values.
     */
    void onCallback(int code, String msg, SsjjFNParams params);
}
