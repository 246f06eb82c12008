package com.lanvelor.fnsdk.platform;

/**
 * The FN ids of this build; the channel adapter copies its own into them. adapterClass names the
 * channel adapter that SsjjFNSDK creates.
 */
public class FNConfig {
    public static String fn_gameId = "";
    public static String fn_platformId = "";
    public static String fn_platformTag = "";
    /**
     * Looked up by this exact string, so a renamed or moved adapter class must be updated here.
     */
    public static String adapterClass = "com.lanvelor.fnsdk.platform.FNAdapterVivo";
}
