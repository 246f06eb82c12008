package com.vivo.unionsdk.p;

import com.vivo.unionsdk.utils.SafetyTask;

/**
 * Tells the loader's callback that no shortcut is left (the filter dropped every entry).
 */
class g$u$c extends SafetyTask {
    final g$u loader;

    g$u$c(g$u loader) {
        this.loader = loader;
    }

    @Override
    public void doTask() {
        // Without a callback, the task does nothing.
        if (this.loader.callback != null) {
            this.loader.callback.onDynamicShortcutsStatus(-5);
        }
    }
}
