package com.lanvelor.fnsdk.core.http;

/**
 * code is 1 when the server answered HTTP 200; data is the answer's body.
 */
public class FNHttpResponse {
    public int code;
    /**
     * -1 when no response arrived at all, as FNHttp sets it.
     */
    public int httpCode;
    public String msg;
    public String data;
}
