/*
 * Converts update codes into calls on an SsjjFNUpdateListener, one branch per code in an if-else
 * chain. A null listener ignores every code, and codes with no branch are dropped. onNotSDCard,
 * onForceUpdateLoading and onException are never called from here.
 */
package com.lanvelor.fnsdk.core.update;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * Hands FNUpdateManager2's codes on to the older SsjjFNUpdateListener.
 */
class CheckUpdateCallback implements SsjjFNListener {
    private final SsjjFNUpdateListener listener;

    CheckUpdateCallback(SsjjFNUpdateManagerImpl impl, SsjjFNUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallback(int code, String msg, SsjjFNParams params) {
        if (listener == null) {
            return;
        }
        // The constants come from two classes; if two shared a value, only the earlier branch
        // would run.
        if (code == UpdateConstants.CODE_CHECK_UPDATE) {
            // For this code, msg carries the update description.
            listener.onUpdateFound(msg);
        } else if (code == FNUpdateManager2.NO_UPDATE) {
            listener.onNoUpdate();
        } else if (code == FNUpdateManager2.CODE_CHECK_UPDATE_FAILED) {
            listener.onCheckFailed(msg);
        } else if (code == FNUpdateManager2.START_NORMAL_UPDATE) {
            listener.onNormalUpdateLoading();
        } else if (code == FNUpdateManager2.CANCEL_NORMAL_UPDATE) {
            listener.onCancelNormalUpdate();
        } else if (code == FNUpdateManager2.CANCEL_FORCE_UPDATE) {
            listener.onCancelForceUpdate();
        } else if (code == UpdateConstants.CODE_DOWNLOAD_FAIL) {
            // This branch requires params to be non-null, and errorFile is read from it.
            listener.onDownloadFailed(params.get("errorFile"));
        } else if (code == UpdateConstants.CODE_UPDATE_FINISH) {
            listener.onUpdateFinish();
        }
    }
}
