/*
 * Reports that the player put off a normal update, but only when a listener is set. The
 * constructor keeps only the listener and drops impl.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * The normal dialog's "next time" button.
 */
class NextTimeClickListener implements DialogInterface.OnClickListener {
    private final SsjjFNUpdateListener listener;

    NextTimeClickListener(SsjjFNUpdateManagerImpl impl, SsjjFNUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancelNormalUpdate();
        }
    }
}
