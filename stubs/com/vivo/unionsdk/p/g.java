/*
 * Stand-in for the vivo union SDK's shortcut manager: loads shortcut data (a JSON array of
 * {id, label, rank, link}) through the loader g$u and sets what it hands on as the app's dynamic
 * shortcuts.
 */
package com.vivo.unionsdk.p;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.q.a_2;
import com.vivo.unionsdk.q.h;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class g {
    public void getDynamicShortcuts(Context context, String data, DynamicShortcutsCallback callback, int maxCount) {
        g$u loader = new g$u(this, context, callback, maxCount);
        List<com.vivo.unionsdk.s.a_2> list = new ArrayList<com.vivo.unionsdk.s.a_2>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new com.vivo.unionsdk.s.a_2(o.optString("id"), o.optString("label"), o.optInt("rank"), o.optString("link")));
            }
        } catch (Exception e) {
            loader.onDataLoadFailed(new a_2(String.valueOf(e.getMessage())));
            return;
        }
        loader.onDataLoadSucceeded(new h(list));
    }

    /** A failed load leaves no stale shortcuts. */
    static Object access$4200(g manager, Context context) {
        context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
        return null;
    }

    /** Keeps the time of the last load that brought data. */
    static Object access$5800(g manager, Context context) {
        context.getSharedPreferences("vivo_shortcuts", Context.MODE_PRIVATE).edit()
                .putLong("load_time", System.currentTimeMillis()).apply();
        return null;
    }

    static Object access$6000(g manager, Context context, List list, DynamicShortcutsCallback callback) {
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        for (Object o : list) {
            com.vivo.unionsdk.s.a_2 entry = (com.vivo.unionsdk.s.a_2) o;
            shortcuts.add(new ShortcutInfo.Builder(context, entry.id).setShortLabel(entry.label).setIntent(entry.intent).build());
        }
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
        if (callback != null) {
            callback.onDynamicShortcutsStatus(shortcuts.size());
        }
        return null;
    }
}
