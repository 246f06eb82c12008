/*
 * Routes an API call by name. The custom-event API becomes a log request to FNLog2Manager, and
 * every other API goes to SsjjFNSDK with the parameters copied through their JSON text. Both paths
 * answer back with 1 for success and 0 otherwise.
 */
package com.lanvelor.fnsdk.lib.sdk;

import android.app.Activity;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.customevent.CustomEvent;
import com.lanvelor.fnsdk.core.customevent.CustomEventValueUtils;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;
import com.lanvelor.fnsdk.core.http.FNIHttpListener;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;

/**
 * The lib facade: its calls answer through SsjjFNSDK, with 1 for success; a custom event goes to
 * the log server.
 */
public class FNSDK {
    public static Activity getActivity() {
        return SsjjFNSDK.getInstance().getActivity();
    }

    public static void invoke(String api, final FNParam param, final FNBack back) {
        if ("xmStat_logCustomEvent".equals(api)) {
            SsjjFNParams params = new SsjjFNParams();
            // The array has one slot per key, filled in keySet order; the slot for the eventName
            // key stays null, so that key adds no element of its own.
            String[] elements = new String[param.values.size()];
            int i = 0;
            for (String key : param.values.keySet()) {
                elements[i++] = "eventName".equals(key) ? null : CustomEventValueUtils.getElementValue(key, param.values.getString(key));
            }
            // The event is always sent as GAME_LAUNCH, whatever its name; the name itself travels
            // as eventname.
            params.put("event", CustomEvent.GAME_LAUNCH.value());
            params.put("eventname", param.get("eventName", ""));
            params.put("eventvalue", CustomEventValueUtils.getEventValue(elements));
            FNLog2Manager.getInstance().logCustomEvent(CustomEvent.GAME_LAUNCH.value(), params, new FNIHttpListener() {
                @Override
                public void onResponse(FNHttpResponse response) {
                    // The answer carries the caller's own param, not the server's reply.
                    back.onBack(response.code == 1 ? 1 : 0, response.msg, param);
                }
            });
            return;
        }
        SsjjFNParams params = new SsjjFNParams();
        params.parse(param.values.toJSONString());
        SsjjFNSDK.getInstance().invoke(getActivity(), api, params, new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams data) {
                FNParam result = new FNParam();
                // A null data leaves the result empty rather than null.
                if (data != null) {
                    result.values.putAll(data.toJsonObject());
                }
                back.onBack(code == SsjjFNSDK.CODE_SUCCEED ? 1 : 0, msg, result);
            }
        });
    }
}
