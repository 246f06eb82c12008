/*
 * Single callback, onCompleted, called once the exit handling is done.
 */
package com.lanvelor.fnsdk.core.listener;

public interface SsjjFNExitListener {
    void onCompleted();
}
