package org.egret.launcher.king4399;

import java.util.Hashtable;

/**
 * The orientation listener that the running activity set up, and a map helper.
 */
public class Utils {
    public static MyOrientoinListener curOrientoinListener;

    /** A map of the keys and values given in turn; a null value is left out. */
    public static Hashtable<String, Object> createMap(Object... keyValues) {
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        // A trailing key with no value is ignored.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // Hashtable rejects null values, so such pairs are skipped; a null key still throws.
            if (keyValues[i + 1] != null) {
                map.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }
}
