/*
 * Callback pair reporting whether the exit went ahead or was cancelled.
 */
package com.lanvelor.fnsdk.core.listener;

public interface SsjjFNExitDialogListener {
    void onExit();
    void onCancel();
}
