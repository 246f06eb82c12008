package com.lanvelor.fnsdk.core.entity;

/**
 * One purchase as the game describes it; price is in yuan.
 */
public class SsjjFNProduct {
    public String productId;
    public String uid;
    public String productName;
    public String productDesc;
    /**
     * Price, count and level are kept as text; only rate is a number.
     */
    public String price;
    public String productCount;
    public int rate;
    public String coinName;
    public String callbackInfo;
    public String serverId;
    public String roleName;
    public String roleId;
    public String level;
}
