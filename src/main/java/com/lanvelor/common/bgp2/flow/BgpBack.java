package com.lanvelor.common.bgp2.flow;

/**
 * The result of one request: code 1 is success, -2 a terminal answer, anything else a failure.
 */
public interface BgpBack {
    /**
     * RequestDefault calls it once per request, always with a non-null res.
     */
    void onBack(int code, String msg, BgpResponse res);
}
