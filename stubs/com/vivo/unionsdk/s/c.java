/*
 * Stand-in for the vivo union SDK's shortcut filter: drops entries without an id, label or link.
 */
package com.vivo.unionsdk.s;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

public class c {
    public static void OooO0O0(Context context, List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            a_2 entry = (a_2) it.next();
            if (TextUtils.isEmpty(entry.id) || TextUtils.isEmpty(entry.label) || TextUtils.isEmpty(entry.OooOO0())) {
                it.remove();
            }
        }
    }
}
