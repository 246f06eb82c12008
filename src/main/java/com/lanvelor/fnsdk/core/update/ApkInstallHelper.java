package com.lanvelor.fnsdk.core.update;

import android.content.Context;

import java.io.File;

/**
 * Hands a package to the system installer through UpdateUtil.insApp.
 */
public class ApkInstallHelper {

    /**
     * Any code but the two errors means the installer was started.
     */
    public interface ApkInstallListener {
        int INSTALL_ERROR_FAIL = 1;
        int INSTALL_ERROR_EXCEPTION = 2;

        void onApkInstallListener(int errorCode, String msg);
    }

    public static void installApk(Context context, String apkPath, ApkInstallListener listener) {
        if (context == null || !new File(apkPath).exists()) {
            listener.onApkInstallListener(ApkInstallListener.INSTALL_ERROR_FAIL, "安装包不存在：" + apkPath);
            return;
        }
        try {
            UpdateUtil.insApp(context, apkPath);
            // Code 0 means only that the installer was started, not that the install finished.
            listener.onApkInstallListener(0, "installer started");
        } catch (Throwable e) {
            listener.onApkInstallListener(ApkInstallListener.INSTALL_ERROR_EXCEPTION, "" + e);
        }
    }
}
