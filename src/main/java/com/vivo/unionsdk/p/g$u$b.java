/*
 * Success task for the shortcut data load: on the UI thread it passes the trimmed shortcut list,
 * with the loader's context and callback, to g.access$6000.
 */
package com.vivo.unionsdk.p;

import com.vivo.unionsdk.utils.SafetyTask;

import java.util.List;

class g$u$b extends SafetyTask {
    final g$u loader;
    final List shortcuts;

    g$u$b(g$u loader, List list) {
        this.loader = loader;
        this.shortcuts = list;
    }

    @Override
    public void doTask() {
        g.access$6000(this.loader.manager, this.loader.context, this.shortcuts, this.loader.callback);
    }
}
