/*
 * Order result: values arrive in a Bundle, and errors arrive as an SsjjFNException.
 */
package com.lanvelor.fnsdk.core.listener;

import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNException;

public interface SsjjFNOrderListener {
    void onCompleted(Bundle values);
    void onException(SsjjFNException error);
}
