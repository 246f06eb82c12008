package com.lanvelor.fnsdk.core.customevent;

import android.text.TextUtils;

/**
 * An event value is its elements "key=value" joined by "|".
 */
public class CustomEventValueUtils {
    public static String getElementValue(String key, String value) {
        // A null value becomes the text "null": ("k", null) gives "k=null".
        return key + "=" + value;
    }

    /**
     * Null and empty parts are left out.
     */
    public static String getEventValue(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // The separator goes only between kept parts: ("a=1", "", null, "b=2") gives
                // "a=1|b=2".
                sb.append(sb.length() > 0 ? "|" : "").append(part);
            }
        }
        return sb.toString();
    }
}
