package com.lanvelor.fnsdk.core.http;

/**
 * Gets the answer of a log request.
 */
public interface FNIHttpListener {
    /**
     * Called from the request's worker thread, since FNLog2Manager passes the answer straight on.
     */
    void onResponse(FNHttpResponse response);
}
