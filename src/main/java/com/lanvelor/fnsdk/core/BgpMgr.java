/*
 * Lazily creates the SDK's shared BgpClient with logging on, and sends every request through it
 * with RequestDefault. init must run before sendRequest.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;

import com.lanvelor.common.bgp2.flow.BgpBack;
import com.lanvelor.common.bgp2.flow.BgpClient;
import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.common.bgp2.flow.BgpParam;
import com.lanvelor.common.bgp2.flow.RequestDefault;

/**
 * Holds the SDK's one host-fallback client.
 */
public class BgpMgr {
    private static BgpClient client;

    public static synchronized void init(Context context) {
        if (client == null) {
            // Uses the application context, so the long-lived client holds no activity.
            client = new BgpClient(context.getApplicationContext(), true);
            // The channel-info host of CaoInfoHelper: its failures are logged apart.
            BgpClientProxy.YD_HOSTS.add("mkt.example");
        }
    }

    public static void sendRequest(BgpParam param, BgpBack back) {
        // Before init, client is null and this throws NullPointerException.
        client.sendRequest(param, back, new RequestDefault());
    }
}
