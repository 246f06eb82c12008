/*
 * Writes a string to the named private SharedPreferences file; apply updates memory at once and
 * writes to disk later.
 */
package com.lanvelor.fnsdk.core.util.common.sharepref;

import android.content.Context;

public class SharePrefSet {
    public static void setStringParam(Context context, String prefName, String key, String value) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
