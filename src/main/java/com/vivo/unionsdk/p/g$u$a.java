package com.vivo.unionsdk.p;

import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;

/**
 * Failure task for the shortcut data load; it runs on the UI thread, logs the error and reports
 * status -6 to the callback, if there is one.
 */
class g$u$a extends SafetyTask {
    final com.vivo.unionsdk.q.a_2 error;
    final g$u loader;

    g$u$a(g$u loader, com.vivo.unionsdk.q.a_2 error) {
        this.loader = loader;
        this.error = error;
    }

    @Override
    public void doTask() {
        LOG.e("UnionManager", "getDynamicShortcutsData requestDatas error :" + this.error.toString());
        // The static access call on the manager runs before the callback is told.
        g.access$4200(this.loader.manager, this.loader.context);
        if (this.loader.callback != null) {
            this.loader.callback.onDynamicShortcutsStatus(-6);
        }
    }
}
