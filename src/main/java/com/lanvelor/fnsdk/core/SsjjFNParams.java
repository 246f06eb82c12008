package com.lanvelor.fnsdk.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * Key-value bag of an SDK call. add/put and addObj/putObj are the same store: a value keeps its
 * type, and get reads it as text.
 */
public class SsjjFNParams {
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void addObj(String key, Object value) {
        values.put(key, value);
    }

    public void putObj(String key, Object value) {
        values.put(key, value);
    }

    /**
     * A missing key reads as "" (the game's bridge puts the answer's values in a Hashtable).
     */
    public String get(String key) {
        Object value = values.get(key);
        // A stored null also reads as ""; other values go through String.valueOf, so a stored 5
        // reads "5".
        return value == null ? "" : String.valueOf(value);
    }

    public boolean get(String key, boolean def) {
        String value = get(key);
        // Empty text gives def; any text but "true" in any case reads false, so "1" gives false.
        return value.length() == 0 ? def : Boolean.parseBoolean(value);
    }

    public int get(String key, int def) {
        try {
            // Missing or non-numeric values give def; "12.5" gives def too.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key) {
        // No default: a missing key parses "" and throws NumberFormatException.
        return Long.parseLong(get(key));
    }

    public Object getObj(String key) {
        return values.get(key);
    }

    /**
     * Adds every key of a JSON object text.
     */
    public void parse(String json) {
        // Keys already present are overwritten by the JSON's.
        values.putAll(JSON.parseObject(json));
    }

    public JSONObject toJsonObject() {
        return new JSONObject(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
