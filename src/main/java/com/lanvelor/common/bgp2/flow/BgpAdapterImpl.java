/*
 * Implements the adapter on Android. Host entries and other saved values live in the private
 * SharedPreferences file "bgp2_hosts", network state comes from ConnectivityManager, and the FN
 * values are read by reflection from ChannelEnv. Background work runs on a cached thread pool and
 * delays run on one scheduler thread, so the callbacks of execDelay, executeAsyncTask and
 * getHttpdnsIpByHost arrive off the calling thread. The httpdns lookup runs RequestDefault as a
 * blocking call on a pool thread.
 */
package com.lanvelor.common.bgp2.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BgpAdapterImpl implements BgpAdapter {
    /** The httpdns service: GET with ?dn=host, answered by the host's IPs, ';'-separated. */
    public static String HTTPDNS_URL = "https://httpdns.example/d";
    /** The key that signs router list requests. */
    public static String SIGN_KEY = "YOUR_SIGN_KEY";
    /**
     * Looked up by name in getFnInfoValue. If no class of this name exists, every FN value, uid
     * and serverId read as "".
     */
    private static final String CHANNEL_ENV = "com.lanvelor.fnsdk.core.log2.ChannelEnv";

    private final boolean isLog;
    private final SharedPreferences sp;
    private final ConnectivityManager cm;
    /**
     * A cached pool starts a new thread whenever none is idle, so parallel tasks and lookups never
     * wait on each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * One thread runs every delayed callback in order of due time, so a slow onBack holds back the
     * ones after it.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    BgpAdapterImpl(Context context, boolean isLog) {
        this.isLog = isLog;
        // Host entries share this file with saveToSp values. The "host_" key prefix keeps them
        // apart.
        sp = context.getSharedPreferences("bgp2_hosts", Context.MODE_PRIVATE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isNeedLog() {
        return isLog;
    }

    @Override
    public String getHost(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost();
        if (host == null) {
            return "";
        }
        return uri.getPort() == -1 ? host : host + ":" + uri.getPort();
    }

    /**
     * The FN values come from the FN SDK's ChannelEnv, read by reflection so that bgp2 does not
     * depend on the SDK; a missing class or field reads as "". Both version keys are its sdkVer.
     */
    @Override
    public String getFnInfoValue(String key) {
        // Both version keys map to the one field sdkVer. Any other key is used as the field name
        // unchanged.
        String field = "sdkVersion".equals(key) || "fnsdkVersion".equals(key) ? "sdkVer" : key;
        try {
            // The field is static, so get takes null. Catching Throwable also turns a missing
            // class or field, or a linkage error, into "".
            Object value = Class.forName(CHANNEL_ENV).getField(field).get(null);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public String getChannelField(String key) {
        return getFnInfoValue(key);
    }

    @Override
    public String getUid() {
        return getFnInfoValue("uid");
    }

    @Override
    public String getSerId() {
        return getFnInfoValue("serverId");
    }

    @Override
    public long getCurTimeMS() {
        return System.currentTimeMillis();
    }

    @Override
    public long getCurTimeS() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public boolean hasNet() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    @Override
    public void execDelay(final DelayBack back, long ms) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread, not on the caller's thread.
                back.onBack();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void executeAsyncTask(final AsyncOperation operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                operation.onAsyncBack();
            }
        });
    }

    @Override
    public void getHttpdnsIpByHost(final String host, final HttpDnsBack back) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BgpParam param = new BgpParam();
                param.url = HTTPDNS_URL;
                param.params = new HashMap<>();
                // The method stays the default GET, so RequestDefault appends this as "?dn=host".
                param.params.put("dn", host);
                new RequestDefault().doRequest(param.url, param, new BgpBack() {
                    @Override
                    public void onBack(int code, String msg, BgpResponse res) {
                        // Only the first address is used, so a body "ip1;ip2" gives "ip1". Any
                        // non-200 answer gives "", and so does an empty 200 body.
                        back.onHttpDnsBack(host, code == 1 ? res.data.split(";")[0].trim() : "");
                    }
                });
            }
        });
    }

    @Override
    public String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, and %032x pads them back so the hash is always
            // 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // A missing algorithm, a missing charset or a null str all end here and give "".
            return "";
        }
    }

    @Override
    public String getSignKey() {
        return SIGN_KEY;
    }

    @Override
    public String mapToJsonStr(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    @Override
    public Map<String, String> jsonStrToMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives the string form of non-string values, so a number 7200 becomes
                // "7200".
                map.put(key, obj.optString(key));
            }
        } catch (Exception e) {
            // A string that is not a JSON object fails in the constructor before any put, so the
            // map comes back empty.
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public String getFromLocal(String host) {
        // Gives "" when there is no entry, as the BgpAdapter contract requires.
        return sp.getString("host_" + host, "");
    }

    @Override
    public void saveToLocal(String host, String json) {
        // apply updates the in-memory map at once and writes to disk later, so a getFromLocal
        // right after this already sees the new value.
        sp.edit().putString("host_" + host, json).apply();
    }

    @Override
    public void deleteCacheHost(String host) {
        sp.edit().remove("host_" + host).apply();
    }

    @Override
    public void saveToSp(String key, String val) {
        sp.edit().putString(key, val).apply();
    }

    @Override
    public String getFromSp(String key) {
        return sp.getString(key, "");
    }
}
