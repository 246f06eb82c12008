/*
 * Sets impl.canceled before telling the listener, so the flag is already true when
 * onCancelNormalUpdate runs. Unlike ForceCancelListener, it shows no dialog again.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * Cancels the normal update's download.
 */
class NormalCancelListener implements DialogInterface.OnClickListener {
    private final SsjjFNUpdateManagerImpl impl;
    private final SsjjFNUpdateListener listener;

    NormalCancelListener(SsjjFNUpdateManagerImpl impl, SsjjFNUpdateListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        impl.canceled = true;
        if (listener != null) {
            listener.onCancelNormalUpdate();
        }
    }
}
