package com.lanvelor.fnsdk.platform;

import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.vivo.unionsdk.open.VivoPayInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the vivo pay order. Its signature is the md5 of the non-empty values as "k=v" joined by
 * "&" in key order, followed by "&" and the md5 of the app key.
 */
public class VivoSign {
    public static VivoPayInfo createPayInfo(String uid, OrderBean order) {
        // A TreeMap keeps the keys sorted, which the signature's key order depends on.
        Map<String, String> values = new TreeMap<String, String>();
        values.put("cpOrderNumber", order.orderId);
        values.put("extInfo", order.callbackInfo);
        values.put("notifyUrl", order.notifyUrl);
        values.put("orderAmount", order.amount);
        values.put("productName", order.title);
        values.put("productDesc", order.desc);
        values.put("extUid", uid);
        values.put("roleId", order.role.roleId);
        values.put("roleLevel", order.role.roleLevel);
        values.put("serverId", order.role.serverId);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Null and empty values are left out of the signed text but are still sent in the pay
            // info.
            if (e.getValue() != null && e.getValue().length() > 0) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // The text keeps its trailing "&": "cpOrderNumber=1&...&" followed by md5(appKey). The
        // signature is added afterwards, so it is not signed itself.
        values.put("vivoSignature", SsjjFNUtility.md5(sb + SsjjFNUtility.md5(FNConfigVivo.appKey)));
        return new VivoPayInfo(values);
    }
}
