/*
 * Stand-in for the vivo union SDK's pay callback.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int result, OrderResultInfo info);
}
