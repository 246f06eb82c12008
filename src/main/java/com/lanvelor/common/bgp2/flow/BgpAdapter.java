package com.lanvelor.common.bgp2.flow;

import java.util.Map;

/**
 * What BgpClientProxy needs from the platform: storage, the network state, URL parsing, hashing,
 * JSON, threads, httpdns, the FN values it logs, and clocks.
 */
public interface BgpAdapter {
    /**
     * Runs once, after the delay given to execDelay; in BgpAdapterImpl on a single scheduler
     * thread.
     */
    interface DelayBack {
        void onBack();
    }

    interface AsyncOperation {
        void onAsyncBack();
    }

    interface HttpDnsBack {
        /** ip is "" or "0" when the lookup failed. */
        void onHttpDnsBack(String host, String ip);
    }

    boolean isNeedLog();

    /** The host of url with its port if it has one; "" for no URL. Never null. */
    String getHost(String url);

    String getFnInfoValue(String key);

    String getChannelField(String key);

    String getUid();

    String getSerId();

    long getCurTimeMS();

    long getCurTimeS();

    boolean hasNet();

    /**
     * Calls back once after ms milliseconds, never on the calling thread.
     */
    void execDelay(DelayBack back, long ms);

    void executeAsyncTask(AsyncOperation operation);

    /**
     * Answers through back, not on the calling thread; HttpDnsBack describes a failed lookup.
     */
    void getHttpdnsIpByHost(String host, HttpDnsBack back);

    String md5(String str);

    String getSignKey();

    String mapToJsonStr(Map<String, String> map);

    /**
     * Never null; JSON that does not parse gives an empty map.
     */
    Map<String, String> jsonStrToMap(String json);

    /** The cached host entry of host, as a JSON string, or "". */
    String getFromLocal(String host);

    void saveToLocal(String host, String json);

    void deleteCacheHost(String host);

    void saveToSp(String key, String val);

    String getFromSp(String key);
}
