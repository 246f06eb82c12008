/*
 * Sends log events from a process-wide singleton. initStart stores the application context. Each
 * logCustomEvent builds an FNHttp POST to SsjjFNLang.URL_LOG carrying the event type, every public
 * ChannelEnv field read by reflection, and then the event's own params. initStart must run before
 * the first event, because exec is given the stored context, which is null until then.
 */
package com.lanvelor.fnsdk.core.log2;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;
import com.lanvelor.fnsdk.core.http.FNIHttpListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Posts events to the FN log server: the event's type and values, with every ChannelEnv value.
 */
public class FNLog2Manager {
    private static final FNLog2Manager instance = new FNLog2Manager();
    private Context context;

    public static FNLog2Manager getInstance() {
        return instance;
    }

    public void initStart(Context context) {
        // Only the application context is kept, so this singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public void logAppOpen() {
        logCustomEvent("app_open", new SsjjFNParams());
    }

    public void logCustomEvent(String eventType, SsjjFNParams params) {
        logCustomEvent(eventType, params, null);
    }

    public void logCustomEvent(String eventType, SsjjFNParams params, final FNIHttpListener listener) {
        FNHttp http = FNHttp.create().url(SsjjFNLang.URL_LOG).method("POST").addParam("type", eventType);
        // getFields returns the public static String fields of ChannelEnv, and get(null) reads
        // them. A field added there must stay a public static String, or the cast fails with an
        // exception that the catch does not handle.
        for (Field field : ChannelEnv.class.getFields()) {
            try {
                http.addParam(field.getName(), (String) field.get(null));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Params are added after the ChannelEnv values, so a matching key replaces them. For
        // example, a param named rid overrides ChannelEnv.rid, and one named type overrides the
        // event type. A null value is sent as the text "null".
        for (Map.Entry<String, Object> entry : params.toJsonObject().entrySet()) {
            http.addParam(entry.getKey(), String.valueOf(entry.getValue()));
        }
        http.afterRequestAsync(new FNHttpAfterRequestListener() {
            @Override
            public FNHttpResponse afterRequest(FNHttpResponse response) {
                // The listener is optional, and the response is passed back unchanged.
                if (listener != null) {
                    listener.onResponse(response);
                }
                return response;
            }
        }).exec(context);
    }
}
