/*
 * Writes bgp2's info lines to logcat under the tag "bgp2".
 */
package com.lanvelor.common.bgp2.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "bgp2";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
