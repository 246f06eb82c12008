package com.lanvelor.fnsdk.lib.sdk;

/**
 * Answer of an FNSDK call: code 1 is success.
 */
public interface FNBack {
    /**
     * Any code other than 1 is failure; FNSDK's calls never pass a null result.
     */
    void onBack(int code, String msg, FNParam result);
}
