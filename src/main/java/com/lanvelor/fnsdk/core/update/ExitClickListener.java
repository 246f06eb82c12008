/*
 * Handles the exit button of the force-update dialog: it reports onCancelForceUpdate, then
 * finishes impl.context when that context is an Activity.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * The force dialog's exit button: the update is refused, and the game's activity closes.
 */
class ExitClickListener implements DialogInterface.OnClickListener {
    private final SsjjFNUpdateManagerImpl impl;
    private final SsjjFNUpdateListener listener;

    ExitClickListener(SsjjFNUpdateManagerImpl impl, SsjjFNUpdateListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is optional.
        if (listener != null) {
            listener.onCancelForceUpdate();
        }
        // With a non-Activity context, nothing is closed.
        if (impl.context instanceof Activity) {
            ((Activity) impl.context).finish();
        }
    }
}
