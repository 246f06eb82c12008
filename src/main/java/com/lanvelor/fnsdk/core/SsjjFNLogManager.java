/*
 * Sends the FN account and role events to FNLog2Manager as custom events built from key-value
 * pairs, asks the FN order server for an order id, and answers the app, channel and device values
 * read from ChannelEnv and FNInfo. It is a singleton. fnGameId and fnPlatId are static and stay
 * empty until SsjjFNSDK.init copies them from FNConfig after loading the adapter, so an order
 * asked for before that sends empty ids.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

/**
 * The FN account and role logs, the order ids of the FN order server, and the app values that the
 * update check sends.
 */
public class SsjjFNLogManager {
    public static String fnGameId = "";
    public static String fnPlatId = "";

    private static final SsjjFNLogManager instance = new SsjjFNLogManager();

    public static SsjjFNLogManager getInstance() {
        return instance;
    }

    /**
     * The task may block for minutes, so it runs on the pool, not on the serial executor.
     */
    public static void execAsyncTask(AsyncTask<String, Void, String> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void log(String type, String... keyValues) {
        SsjjFNParams params = new SsjjFNParams();
        // keyValues alternate key and value, so i steps by two; an odd count reads past the end of
        // the array and throws. For example ("uid", "42") becomes {uid=42} under the event type.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        FNLog2Manager.getInstance().logCustomEvent(type, params);
    }

    public void logAppOpen(Activity activity) {
        log("app_open");
    }

    public void logBeforeLogin() {
        log("before_login");
    }

    public void logLoginFinish(String uid) {
        log("login_finish", "uid", uid);
    }

    /**
     * The role logs take the values in the order the game hands them to SsjjFNSDK, which the
     * adapter passes on unchanged.
     */
    public void logSelectServer(String roleLevel, String uid, String userName, String serverId) {
        log("select_server", "role_level", roleLevel, "uid", uid, "user_name", userName, "server_id", serverId);
    }

    public void logCreateRole(String roleName, String uid, String serverId) {
        log("create_role", "role_name", roleName, "uid", uid, "server_id", serverId);
    }

    public void logRoleLevel(String roleLevel, String uid, String serverId) {
        log("role_level", "role_level", roleLevel, "uid", uid, "server_id", serverId);
    }

    /**
     * The order server answers {"orderId": ...}; the listener gets it on the main thread, under
     * "orderId".
     */
    public void getOrderId(SsjjFNProduct product, String extJson, final SsjjFNOrderListener listener) {
        // The request runs asynchronously: the method returns at once and the listener hears
        // later. The product's fields go as params along with the static game and platform ids.
        FNHttp.create().url(SsjjFNLang.URL_ORDER).method("POST")
                .addParam("fngid", fnGameId)
                .addParam("fnpid", fnPlatId)
                .addParam("uid", product.uid)
                .addParam("product_name", product.productName)
                .addParam("price", product.price)
                .addParam("server_id", product.serverId)
                .addParam("ext", extJson)
                .afterRequestAsync(new FNHttpAfterRequestListener() {
                    @Override
                    public FNHttpResponse afterRequest(final FNHttpResponse response) {
                        // The listener is reached through the main looper so that it runs on the
                        // UI thread whatever thread afterRequest runs on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Code 1 is the server's success; any other code becomes an
                                // SsjjFNException carrying the response's message and HTTP status.
                                if (response.code == 1) {
                                    Bundle values = new Bundle();
                                    values.putString("orderId", JSON.parseObject(response.data).getString("orderId"));
                                    listener.onCompleted(values);
                                } else {
                                    listener.onException(new SsjjFNException(response.msg, response.httpCode));
                                }
                            }
                        });
                        return response;
                    }
                }).exec(FNSDK.getActivity());
    }

    public String getAppVersion() {
        return ChannelEnv.appVer;
    }

    public String getChannel() {
        return ChannelEnv.fnchannel;
    }

    /**
     * Same value as getChannel: both read ChannelEnv.fnchannel.
     */
    public String getSyChannel() {
        return ChannelEnv.fnchannel;
    }

    /**
     * The device id as FNInfo reads it with the activity that FNSDK holds.
     */
    public String getmDid() {
        return FNInfo.getDeviceId(FNSDK.getActivity());
    }

    /**
     * This build has no custom update key.
     */
    public String getCustomUpdateKey() {
        return "";
    }

    public String getCustomUpdateValue() {
        return "";
    }

    public boolean isOverseaPlatform() {
        return false;
    }

    /**
     * Adds the device's OS version, device name and SDK version from ChannelEnv to a request's
     * parameters.
     */
    public void fillParam(SsjjFNParameters params) {
        params.add("os_version", ChannelEnv.osVer);
        params.add("device_name", ChannelEnv.deviceName);
        params.add("sdk_version", ChannelEnv.sdkVer);
    }
}
