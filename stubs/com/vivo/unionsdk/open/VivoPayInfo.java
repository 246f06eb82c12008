/*
 * Stand-in for the vivo union SDK's pay order: the signed order values, by name.
 */
package com.vivo.unionsdk.open;

import java.util.Map;

public class VivoPayInfo {
    private final Map<String, String> values;

    public VivoPayInfo(Map<String, String> values) {
        this.values = values;
    }

    public String getCpOrderNumber() {
        return values.get("cpOrderNumber");
    }
}
