/*
 * Stand-in for the vivo union SDK's paid-game licence check callback.
 */
package com.vivo.unionsdk.open;

public interface AuthenticCallback {
    void verifyOk();

    void verifyFailed(int code);
}
