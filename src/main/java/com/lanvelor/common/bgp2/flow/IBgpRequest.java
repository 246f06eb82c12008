package com.lanvelor.common.bgp2.flow;

/**
 * Sends one HTTP request to url with the method, params and headers of p, and answers through
 * back: code 1 for success, -2 to stop the fallback chain, anything else to go on falling back.
 */
public interface IBgpRequest {
    /**
     * RequestDefault blocks and calls back on the calling thread before returning.
     */
    void doRequest(String url, BgpParam p, BgpBack back);
}
