package com.lanvelor.fnsdk.lang;

/**
 * The FN servers' addresses. They are settings: a test or a run points them elsewhere.
 */
public class SsjjFNLang {
    /**
     * Public and not final, so each use reads the current value and a test can reassign it.
     */
    public static String URL_UPDATE = "https://fnupdate.example/api/update";
    public static String URL_LOG = "https://fnlog.example/api/log";
    public static String URL_ORDER = "https://fnorder.example/api/order";

    /**
     * This build shows its addresses in its logs: there is nothing to hide.
     */
    public static void checkNeedHideUrl() {
    }
}
