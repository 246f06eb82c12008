package com.lanvelor.common.bgp2.flow;

public class BgpResponse {
    /** The HTTP status, or 0 when no answer came. */
    public int httpCode;
    public String msg;
    /**
     * Set only when no answer came; httpCode is then 0 and data null.
     */
    public Throwable exception;
    /** The response body. */
    public String data;
    /** Milliseconds the request took. */
    public long time;
    /** The URL actually requested, and the caller's URL it was made from. */
    public String requestUrl;
    public String rawUrl;
}
