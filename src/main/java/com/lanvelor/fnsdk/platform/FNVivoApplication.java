package com.lanvelor.fnsdk.platform;

import android.app.Application;

/**
 * The app's Application; it holds the vivo adapter once the SDK's init has run.
 */
public class FNVivoApplication extends Application {
    /**
     * Null until the SDK's init has run; read it only after that.
     */
    public static FNAdapterVivo mAdapter;
}
