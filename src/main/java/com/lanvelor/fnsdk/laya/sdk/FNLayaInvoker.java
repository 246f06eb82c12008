package com.lanvelor.fnsdk.laya.sdk;

import com.lanvelor.fnsdk.unity.sdk.FNSDKUnityImpl;

/**
 * Hands the SDK's answers (JSON object text) to Laya's JS.
 */
public class FNLayaInvoker implements FNSDKUnityImpl.Invoker {
    @Override
    public void invoke(String message) {
        // Each answer goes straight to Laya, on whatever thread produced it.
        FNSDKLaya.callLaya(message);
    }
}
