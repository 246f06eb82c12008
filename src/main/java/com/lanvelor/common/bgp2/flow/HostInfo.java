package com.lanvelor.common.bgp2.flow;

import java.util.List;

/**
 * The fallbacks of one host: its BGP host (level 1) and the router URLs that name reserve hosts
 * (level 2).
 */
public class HostInfo {
    public String mainHost;
    public String bgpHost;
    /**
     * May be null; toString then shows null rather than an empty list.
     */
    public List<String> routerUrls;

    @Override
    public String toString() {
        return "HostInfo{mainHost=" + mainHost + ", bgpHost=" + bgpHost + ", routerUrls=" + routerUrls + "}";
    }
}
