/*
 * Payment outcome callback: success, failure with a message, or cancel.
 */
package com.lanvelor.fnsdk.core.listener;

public interface SsjjFNPayListener {
    void onSucceed();
    void onFailed(String msg);
    void onCancel();
}
