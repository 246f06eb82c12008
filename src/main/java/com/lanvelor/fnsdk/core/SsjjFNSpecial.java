/*
 * Answers for the channel's own APIs with none supported: isSurportApi is false for every name,
 * and invoke reports CODE_FAILED with "not supported: " and the api name to a non-null listener.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

/**
 * The 4399 channel's own APIs. This build's channel supports none of them.
 */
public class SsjjFNSpecial {
    private static final SsjjFNSpecial instance = new SsjjFNSpecial();

    public static SsjjFNSpecial getInstance() {
        return instance;
    }

    public boolean isSurportApi(String api) {
        return false;
    }

    public void invoke(Activity activity, String api, SsjjFNParams params, SsjjFNListener listener) {
        if (listener != null) {
            listener.onCallback(SsjjFNSDK.CODE_FAILED, "not supported: " + api, params);
        }
    }
}
