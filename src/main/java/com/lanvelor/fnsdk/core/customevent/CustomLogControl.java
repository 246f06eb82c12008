package com.lanvelor.fnsdk.core.customevent;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which custom events are not posted: the server's config is a JSON array of event names, kept
 * for later runs.
 */
public class CustomLogControl {
    private final SharedPreferences prefs;
    private final Set<String> dropped = new HashSet<String>();

    public CustomLogControl(Context context) {
        prefs = context.getSharedPreferences("fn_custom_log", Context.MODE_PRIVATE);
        // Starts from the config saved by an earlier run, or with nothing dropped.
        parse(prefs.getString("config", "[]"));
    }

    public boolean checkNeedPost(String event, String val) {
        // Only the event name counts; val is not looked at.
        return !dropped.contains(event);
    }

    public void parseSerConfig(String config) {
        // Parsed before it is stored, so text that makes parsing throw is never kept for later
        // runs.
        parse(config);
        prefs.edit().putString("config", config).apply();
    }

    private void parse(String config) {
        List<String> names = JSON.parseArray(config, String.class);
        // The new list replaces the old one entirely.
        dropped.clear();
        dropped.addAll(names);
    }
}
