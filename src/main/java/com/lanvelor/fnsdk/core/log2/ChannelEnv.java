package com.lanvelor.fnsdk.core.log2;

/**
 * The app, device and channel values that every FN log carries; FNCustomEventMgr.init fills them,
 * and the channel adapter sets cid, aid and oid.
 */
public class ChannelEnv {
    /**
     * Every public static field here is sent as a log parameter under its name, so a new field is
     * sent too and must be a String. Unset values go out as empty strings.
     */
    public static String fnpid = "";
    public static String fnptag = "";
    public static String fngid = "";
    public static String pkg = "";
    public static String projectId = "";
    public static String fngtag = "";
    public static String fnchannel = "";
    public static String buildTime = "";
    public static String appVer = "";
    public static String screen = "";
    public static String deviceName = "";
    public static String appName = "";
    public static String sdkVer = "";
    public static String osVer = "";
    public static String phoneBrand = "";
    public static String rid = "";
    public static String androidId = "";
    public static String cid = "";
    public static String aid = "";
    public static String oid = "";
    public static String ssrc = "";
    public static String skwid = "";
    public static String loginType = "";
}
