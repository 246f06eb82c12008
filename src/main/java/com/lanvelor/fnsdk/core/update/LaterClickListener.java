package com.lanvelor.fnsdk.core.update;

import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;

/**
 * The normal dialog's update button: installs the finished package, or downloads it.
 */
class LaterClickListener extends InstallClickListener {

    LaterClickListener(SsjjFNUpdateManagerImpl impl, boolean isFinish, SsjjFNUpdateListener listener) {
        super(impl, isFinish, listener);
    }

    /**
     * The install branch is shared with the force button; only the progress dialog differs.
     */
    @Override
    void download() {
        impl.showNormalProgressDialog(listener);
    }
}
