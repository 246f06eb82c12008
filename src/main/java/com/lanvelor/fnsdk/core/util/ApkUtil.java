/*
 * Reads facts about the installed app and the device from the Context and from Build, giving an
 * empty string where a value cannot be had.
 */
package com.lanvelor.fnsdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ApkUtil {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPhoneBrand() {
        // Build.BRAND can be null, and callers then get an empty string instead.
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    /**
     * The installed APK's path.
     */
    public static String getSrcApkPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
