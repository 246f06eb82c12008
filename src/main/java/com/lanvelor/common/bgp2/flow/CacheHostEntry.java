/*
 * Holds one substitute host and its lifetime, and turns it into a string map and back, the form
 * that BgpAdapter stores as JSON.
 */
package com.lanvelor.common.bgp2.flow;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A host that answered in place of mainHost, kept for duration seconds from cacheTime.
 */
class CacheHostEntry {
    String mainHost;
    String validHost;
    long cacheTime;
    long duration = 7200;

    boolean isValid(long nowSec) {
        // Times are in seconds. With cacheTime 1000 and the default 7200, the entry is valid up to
        // 8199 and stale from 8200. An empty validHost is never valid.
        return !TextUtils.isEmpty(validHost) && nowSec < cacheTime + duration;
    }

    Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("mainHost", mainHost);
        map.put("validHost", validHost);
        map.put("cacheTime", cacheTime + "");
        map.put("duration", duration + "");
        return map;
    }

    CacheHostEntry mapToCacheHost(Map<String, String> map) {
        CacheHostEntry c = new CacheHostEntry();
        c.mainHost = map.get("mainHost");
        c.validHost = map.get("validHost");
        // Throws NumberFormatException when a stored map lacks cacheTime or duration, or holds a
        // non-number there.
        c.cacheTime = Long.parseLong(map.get("cacheTime"));
        c.duration = Long.parseLong(map.get("duration"));
        return c;
    }

    @Override
    public String toString() {
        return "CacheHostEntry" + toMap();
    }
}
