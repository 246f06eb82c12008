/*
 * Wraps a fastjson object of call values, which FNSDK and FNSDKUnityImpl pass around and turn into
 * JSON text with toString.
 */
package com.lanvelor.fnsdk.lib.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * String parameters of an FNSDK call, and the values that its answer carries.
 */
public class FNParam {
    final JSONObject values;

    public FNParam() {
        values = new JSONObject();
    }

    public FNParam(String json) {
        values = JSON.parseObject(json);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key, String def) {
        // getString turns a non-string value into text; a missing key or a null value gives def.
        String value = values.getString(key);
        return value == null ? def : value;
    }

    public Object getResult(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toJSONString();
    }
}
