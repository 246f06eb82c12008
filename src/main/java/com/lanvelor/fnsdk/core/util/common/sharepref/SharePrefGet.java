/*
 * Reads a string from the named private SharedPreferences file, returning def when the key is
 * absent.
 */
package com.lanvelor.fnsdk.core.util.common.sharepref;

import android.content.Context;

public class SharePrefGet {
    public static String getStringParam(Context context, String prefName, String key, String def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, def);
    }
}
