package com.vivo.unionsdk.p;

/**
 * Tells the loader's callback that no shortcut is left, as g$u$c does, when the load brought no
 * data.
 */
class g$u$d extends g$u$c {
    /**
     * Adds nothing: doTask is g$u$c's, so the callback also gets -5.
     */
    g$u$d(g$u loader) {
        super(loader);
    }
}
