package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log lines, under one tag in logcat.
 */
public class LogUtil {
    /**
     * Until init runs, lines go under plain "fnsdk".
     */
    private static String tag = "fnsdk";

    /**
     * Tags the lines with the app's package, so that several apps' SDK logs tell apart.
     */
    public static void init(Context context) {
        tag = "fnsdk_" + context.getPackageName();
    }

    public static void i(String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(tag, msg);
    }

    public static void log(String msg) {
        // Debug level, below i and e.
        Log.d(tag, msg);
    }
}
