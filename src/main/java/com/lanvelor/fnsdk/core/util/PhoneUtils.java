/*
 * Gives the screen's pixel size as text; for example, a 1080 by 2340 screen yields "1080*2340".
 */
package com.lanvelor.fnsdk.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class PhoneUtils {
    /**
     * Screen size in pixels as "width*height".
     */
    public static String getPhonePixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
