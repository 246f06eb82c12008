/*
 * Init result: onSucceed, or onFailed carrying a message string.
 */
package com.lanvelor.fnsdk.core.listener;

public interface SsjjFNInitListener {
    void onSucceed();
    void onFailed(String msg);
}
