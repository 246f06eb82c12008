package com.lanvelor.fnsdk.core.http;

/**
 * Runs on the request's worker thread once the answer is in.
 */
public interface FNHttpAfterRequestListener {
    /**
     * FNHttp.exec does not use the returned response.
     */
    FNHttpResponse afterRequest(FNHttpResponse response);
}
