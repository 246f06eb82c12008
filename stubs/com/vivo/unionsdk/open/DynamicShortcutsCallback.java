/*
 * Stand-in for the vivo union SDK's dynamic shortcuts callback: the number of shortcuts set, or a
 * negative status.
 */
package com.vivo.unionsdk.open;

public interface DynamicShortcutsCallback {
    void onDynamicShortcutsStatus(int status);
}
