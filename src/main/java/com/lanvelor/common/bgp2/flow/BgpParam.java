package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;
import java.util.Map;

public class BgpParam {
    /** "GET" (params go in the query) or "POST" (params go as a form). */
    public String method = "GET";
    public String url;
    /**
     * May be null: then there is no query or form body.
     */
    public Map<String, String> params;
    /**
     * Must stay non-null: RequestDefault iterates it for every request.
     */
    public Map<String, String> headers = new HashMap<>();
    /** Retries of the same URL while there is no network, retryDelay ms apart. */
    public int retryCount = 3;
    public long retryDelay = 1000;
    public boolean useBgp = true;
    public boolean useRouter = true;
    public boolean useHttpDns = true;
    public boolean useCacheHost = true;
    /** Runs each request on a worker thread, so the reserve host probes run in parallel. */
    public boolean async = true;
}
