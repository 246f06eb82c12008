/*
 * Gives the game read access to FN ids and device values. Most come straight from ChannelEnv
 * fields, the raw platform id and tag and the game id come from FNConfig, and the device id, SY
 * channel and network name come from their managers. Each getter returns the value held at the
 * moment it is called.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;

import com.lanvelor.fnsdk.core.customevent.FNCustomEventMgr;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.platform.FNConfig;

/**
 * The FN ids and device values that the game may read; ChannelEnv holds them once
 * FNCustomEventMgr has started.
 */
public class FNInfo {
    /**
     * Gives ChannelEnv's value. getRawFNPid gives the FNConfig value instead.
     */
    public static String getFNPid() {
        return ChannelEnv.fnpid;
    }

    public static String getRawFNPid() {
        return FNConfig.fn_platformId;
    }

    public static String getFNPTag() {
        return ChannelEnv.fnptag;
    }

    public static String getRawFNPTag() {
        return FNConfig.fn_platformTag;
    }

    public static String getFNGid() {
        return FNConfig.fn_gameId;
    }

    public static String getDeviceId(Context context) {
        return FNCustomEventMgr.getInstance().getRandDid(context);
    }

    public static String getDeviceName() {
        return ChannelEnv.deviceName;
    }

    public static String getDeviceType() {
        // Always "android", whatever the device.
        return "android";
    }

    public static String getFNChannel() {
        return ChannelEnv.fnchannel;
    }

    public static String getSYChannel() {
        return SsjjFNLogManager.getInstance().getSyChannel();
    }

    public static String getNetworkName(Context context) {
        return SsjjFNUtility.getNM(context);
    }

    /**
     * The ChannelEnv value of that name, or "" where there is none.
     */
    public static String getValue(String key) {
        try {
            // Looks up a public static field by name. A missing field, or a non-String value
            // failing the cast, gives "". A field that holds null returns null.
            return (String) ChannelEnv.class.getField(key).get(null);
        } catch (Exception e) {
            return "";
        }
    }
}
