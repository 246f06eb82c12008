package com.lanvelor.fnsdk.core.update;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * Cancels the force update's download; the force dialog comes back, as the update can't be skipped.
 */
class ForceCancelListener implements DialogInterface.OnClickListener {
    private final SsjjFNUpdateManagerImpl impl;
    private final SsjjFNUpdateListener listener;

    ForceCancelListener(SsjjFNUpdateManagerImpl impl, SsjjFNUpdateListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before the force dialog is shown again, so the flag is already in place while that
        // dialog is up.
        impl.canceled = true;
        impl.showUpdateDialog(listener);
    }
}
