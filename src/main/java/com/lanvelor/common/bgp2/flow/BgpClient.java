package com.lanvelor.common.bgp2.flow;

import android.content.Context;

/**
 * The public entry of bgp2: sends requests through BgpClientProxy's host fallback, and registers
 * the fallbacks (BGP host, router URLs) of a host.
 */
public class BgpClient {
    private final BgpClientProxy proxy;

    /**
     * Each client has its own proxy; BgpMgr keeps the SDK's single one.
     */
    public BgpClient(Context context, boolean isLog) {
        proxy = new BgpClientProxy(context, isLog);
    }

    /**
     * request does the HTTP work for each host the fallback tries.
     */
    public void sendRequest(BgpParam param, BgpBack back, IBgpRequest request) {
        proxy.sendRequest(param, back, request);
    }

    public void saveHostInfo(HostInfo info) {
        proxy.saveHostInfo(info);
    }
}
