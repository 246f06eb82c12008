/*
 * An immutable pay order. VivoSign reads its fields, plus the role's id, level and server id, into
 * the signed vivo order; for example, amount "600" means 6 yuan.
 */
package com.lanvelor.fnsdk.platform;

/**
 * A vivo pay order; the amount is in fen.
 */
public class OrderBean {
    public final String orderId, callbackInfo, notifyUrl, amount, title, desc;
    public final RoleInfoBean role;

    public OrderBean(String orderId, String callbackInfo, String notifyUrl, String amount, String title, String desc, RoleInfoBean role) {
        this.orderId = orderId;
        this.callbackInfo = callbackInfo;
        this.notifyUrl = notifyUrl;
        this.amount = amount;
        this.title = title;
        this.desc = desc;
        this.role = role;
    }
}
