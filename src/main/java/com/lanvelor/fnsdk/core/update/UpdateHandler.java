/*
 * Turns the message codes below into dialog, progress and listener calls on the main thread. The
 * messages carry no data, so each case reads what impl holds when the message is handled. Codes
 * not listed are ignored.
 */
package com.lanvelor.fnsdk.core.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * Runs the legacy update's steps on the main thread, as the version check and the download send
 * them.
 */
class UpdateHandler extends Handler {
    static final int SHOW_NORMAL = 1;
    static final int SHOW_FORCE = 2;
    static final int NO_UPDATE = 3;
    static final int PROGRESS = 4;
    static final int DOWNLOADED = 5;
    static final int DOWNLOAD_FAIL = 6;
    /**
     * VersionCheckCallback sends this when onResult never ran.
     */
    static final int VERSION_FAIL = 14;
    static final int NO_NET = 17;

    private final SsjjFNUpdateManagerImpl impl;

    UpdateHandler(SsjjFNUpdateManagerImpl impl) {
        super(Looper.getMainLooper());
        this.impl = impl;
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener is read for each message, so a listener swapped on impl applies from the
        // next step on.
        SsjjFNUpdateListener listener = impl.updateListener;
        switch (msg.what) {
            case SHOW_NORMAL:
                impl.showSimpleUpdateDialog(listener);
                break;
            case SHOW_FORCE:
                impl.showUpdateDialog(listener);
                break;
            case PROGRESS:
                // Shows progressValue as it is at handling time, so several queued PROGRESS
                // messages all show the latest value.
                impl.progressBar.setProgress(impl.progressValue);
                break;
            case DOWNLOADED:
                // The progress dialog is closed before the installer is started.
                impl.loadingDialog.dismiss();
                impl.installApk();
                break;
            case DOWNLOAD_FAIL:
                impl.loadingDialog.dismiss();
                if (listener != null) {
                    listener.onDownloadFailed(impl.downloadUrl);
                }
                break;
            case NO_UPDATE:
                if (listener != null) {
                    listener.onNoUpdate();
                }
                break;
            case VERSION_FAIL:
                if (listener != null) {
                    listener.onCheckFailed("version info not read");
                }
                break;
            case NO_NET:
                Toast.makeText(impl.context, UpdateConfig.MSG_NO_NET, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
