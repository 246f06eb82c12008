/*
 * Carries content keys in values, written through add, plus six fields naming who shares it.
 * toJsonObject copies values into a new object and then puts the six fields, so add("uid", …) is
 * replaced by the uid field in the result.
 */
package com.lanvelor.fnsdk.core.share;

import com.alibaba.fastjson.JSONObject;

/**
 * What is shared (written by FNShareFactory, plus the keys added), and who shares it.
 */
public class FNShareItem {
    public String uid;
    public String roleId;
    public String roleName;
    public String serverId;
    public String shareScene;
    public String action;

    /**
     * Package-private, so FNShare reads it directly; a later add with the same key overwrites the
     * earlier value.
     */
    final JSONObject values = new JSONObject();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // The copy lets callers change the result without altering values.
        json.putAll(values);
        json.put("uid", uid);
        json.put("roleId", roleId);
        json.put("roleName", roleName);
        json.put("serverId", serverId);
        json.put("shareScene", shareScene);
        json.put("action", action);
        return json;
    }
}
