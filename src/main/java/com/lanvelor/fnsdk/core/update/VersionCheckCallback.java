package com.lanvelor.fnsdk.core.update;

import android.os.Bundle;

import java.io.File;
import java.net.URI;

/**
 * Compares the version info with the installed version; for a newer one it sets the package's
 * address and files (in the cache folder's fn_update/) and asks for the normal or the force
 * dialog. Without a result the check counts as failed.
 */
class VersionCheckCallback implements SsjjFNUpdateManagerImpl.UpdateCallback {
    private final SsjjFNUpdateManagerImpl impl;
    private final String url;
    private final String installedVersionName;
    /**
     * Stays VERSION_FAIL when onResult is never called, so onFinish reports a failed check.
     */
    private int what = UpdateHandler.VERSION_FAIL;

    VersionCheckCallback(SsjjFNUpdateManagerImpl impl, String url, String installedVersionName) {
        this.impl = impl;
        this.url = url;
        this.installedVersionName = installedVersionName;
    }

    @Override
    public void onResult(Bundle bundle) {
        String version = bundle.getString(FNUpdateManager2.PARAM_VERSION);
        // No update when the installed version is not lower; the paths and the url are left
        // untouched.
        if (!impl.isVersionLower(installedVersionName, version)) {
            what = UpdateHandler.NO_UPDATE;
            return;
        }
        File dir = new File(impl.context.getCacheDir(), "fn_update");
        // Static fields, shared by every instance of SsjjFNUpdateManagerImpl.
        SsjjFNUpdateManagerImpl.apkFilePath = new File(dir, bundle.getString(impl.apkNameKey)).getPath();
        SsjjFNUpdateManagerImpl.tempFilePath = new File(dir, bundle.getString(impl.tempApkNameKey)).getPath();
        SsjjFNUpdateManagerImpl.newVersion = version;
        impl.downloadUrl = URI.create(url).resolve(bundle.getString(impl.downloadKey)).toString();
        // Only the exact string "1" means force; any other or missing value gets the normal
        // dialog.
        what = "1".equals(bundle.getString(FNUpdateManager2.PARAM_FORCE)) ? UpdateHandler.SHOW_FORCE : UpdateHandler.SHOW_NORMAL;
    }

    @Override
    public void onFinish() {
        // Sent once, after onResult, whatever the result was.
        impl.handler.sendEmptyMessage(what);
    }
}
