/*
 * Builds one SDK request and sends it. create makes the instance with an empty params map, and
 * url, method and addParam fill the shared BgpParam. exec initializes BgpMgr with the context and
 * passes the param to BgpMgr.sendRequest. The result comes back through BgpBack and is copied into
 * an FNHttpResponse for the optional listener.
 */
package com.lanvelor.fnsdk.core.http;

import android.content.Context;

import com.lanvelor.common.bgp2.flow.BgpBack;
import com.lanvelor.common.bgp2.flow.BgpParam;
import com.lanvelor.common.bgp2.flow.BgpResponse;
import com.lanvelor.fnsdk.core.BgpMgr;

import java.util.HashMap;

/**
 * One SDK request, sent on a worker thread through the host-fallback client.
 */
public class FNHttp {
    private final BgpParam param = new BgpParam();
    private FNHttpAfterRequestListener afterRequestListener;

    public static FNHttp create() {
        FNHttp http = new FNHttp();
        // addParam writes into this map, so create is the way to get an instance that is ready for
        // parameters.
        http.param.params = new HashMap<String, String>();
        return http;
    }

    public FNHttp url(String url) {
        param.url = url;
        return this;
    }

    public FNHttp method(String method) {
        param.method = method;
        return this;
    }

    /**
     * HashMap put: a repeated key replaces its earlier value, and the order in which parameters
     * are added is not kept.
     */
    public FNHttp addParam(String key, String value) {
        param.params.put(key, value);
        return this;
    }

    public FNHttp afterRequestAsync(FNHttpAfterRequestListener listener) {
        afterRequestListener = listener;
        return this;
    }

    public void exec(Context context) {
        // BgpMgr.init runs before every send, so exec needs a non-null context each time.
        BgpMgr.init(context);
        BgpMgr.sendRequest(param, new BgpBack() {
            @Override
            public void onBack(int code, String msg, BgpResponse res) {
                // With no listener, the result is dropped.
                if (afterRequestListener != null) {
                    FNHttpResponse response = new FNHttpResponse();
                    response.code = code;
                    response.msg = msg;
                    // A null response still reports code and msg, with httpCode -1 and data null.
                    response.httpCode = res == null ? -1 : res.httpCode;
                    response.data = res == null ? null : res.data;
                    afterRequestListener.afterRequest(response);
                }
            }
        });
    }
}
