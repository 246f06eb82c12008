/*
 * Receives the outcome of the dynamic-shortcut data request and posts a SafetyTask to the UI
 * thread for it. A failure posts g$u$a. On success it calls g.access$5800, posts g$u$d for a null
 * or empty list, and otherwise passes the list through com.vivo.unionsdk.s.c.OooO0O0. It then
 * sorts the list, caps it at maxCount, sets each entry through a fresh q.f, and finally posts
 * g$u$b with the list.
 */
package com.vivo.unionsdk.p;

import android.content.Context;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class g$u implements com.vivo.unionsdk.q.b {
    final Context context;
    final DynamicShortcutsCallback callback;
    final int maxCount;
    final g manager;

    g$u(g manager, Context context, DynamicShortcutsCallback callback, int i) {
        this.manager = manager;
        this.context = context;
        this.callback = callback;
        this.maxCount = i;
    }

    @Override
    public void onDataLoadFailed(com.vivo.unionsdk.q.a_2 error) {
        ThreadUtils.runOnUiThread(new g$u$a(this, error));
    }

    @Override
    public void onDataLoadSucceeded(com.vivo.unionsdk.q.h result) {
        g.access$5800(this.manager, this.context);
        List list = (List) result.OooO0O0();
        if (list == null || list.isEmpty()) {
            ThreadUtils.runOnUiThread(new g$u$d(this));
            return;
        }
        com.vivo.unionsdk.s.c.OooO0O0(this.context, list);
        // Sorting needs the elements to be Comparable. The emptiness check is repeated after the
        // s.c call and posts g$u$c rather than g$u$d.
        Collections.sort(list);
        if (list.isEmpty()) {
            ThreadUtils.runOnUiThread(new g$u$c(this));
            return;
        }
        // With maxCount 5 and 8 entries, subList(0, 5) keeps the first five in sorted order, as a
        // view of the original list.
        if (list.size() >= this.maxCount) {
            list = list.subList(0, this.maxCount);
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            com.vivo.unionsdk.s.a_2 shortcut = (com.vivo.unionsdk.s.a_2) it.next();
            shortcut.OooO00o(new com.vivo.unionsdk.q.f().OooO00o(shortcut.OooOO0()));
        }
        // The list can only be empty here when maxCount is 0, and then no task is posted at all.
        if (!list.isEmpty()) {
            ThreadUtils.runOnUiThread(new g$u$b(this, list));
        }
    }
}
