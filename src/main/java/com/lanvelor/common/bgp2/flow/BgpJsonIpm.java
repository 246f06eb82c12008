package com.lanvelor.common.bgp2.flow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON object read from a reply body. A body that is not a JSON object reads as an empty one,
 * since the probe callback creates this outside any try block.
 */
class BgpJsonIpm implements BgpJson {
    private JSONObject json;

    BgpJsonIpm(String str) {
        try {
            json = new JSONObject(str);
        } catch (Exception e) {
            json = new JSONObject();
        }
    }

    @Override
    public boolean hasKey(String key) {
        return json.has(key);
    }

    @Override
    public long getLong(String key) {
        // 0 when the key is missing or its value is not numeric.
        return json.optLong(key);
    }

    @Override
    public List getList(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            // null, not an empty list: a missing key and an empty array stay distinct.
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }
}
