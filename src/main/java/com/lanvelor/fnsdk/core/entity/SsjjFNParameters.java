package com.lanvelor.fnsdk.core.entity;

import java.util.LinkedHashMap;

/**
 * Request parameters in the order they are added.
 */
public class SsjjFNParameters extends LinkedHashMap<String, String> {
    /**
     * A repeated key keeps its first position in the order but takes the new value.
     */
    public void add(String key, String value) {
        put(key, value);
    }
}
