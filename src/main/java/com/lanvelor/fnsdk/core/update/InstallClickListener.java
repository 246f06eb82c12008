/*
 * Install or download is chosen by isFinish, which is fixed when the listener is built. download()
 * opens the force progress dialog. LaterClickListener overrides it to open the normal one, which
 * is why impl and listener are package-private.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * The force dialog's update button: installs the finished package, or downloads it.
 */
class InstallClickListener implements DialogInterface.OnClickListener {
    final SsjjFNUpdateManagerImpl impl;
    private final boolean isFinish;
    final SsjjFNUpdateListener listener;

    InstallClickListener(SsjjFNUpdateManagerImpl impl, boolean isFinish, SsjjFNUpdateListener listener) {
        this.impl = impl;
        this.isFinish = isFinish;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (isFinish) {
            impl.installApk();
        } else {
            download();
        }
    }

    void download() {
        impl.showForceProgressDialog(listener);
    }
}
