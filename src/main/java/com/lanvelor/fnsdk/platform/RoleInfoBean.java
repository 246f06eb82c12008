/*
 * Immutable role details. VivoSign signs only roleId, roleLevel and serverId into the vivo order,
 * while balance, vip, party and roleName are only carried.
 */
package com.lanvelor.fnsdk.platform;

/**
 * The role that pays, as the vivo order carries it.
 */
public class RoleInfoBean {
    public final String balance, vip, roleLevel, party, roleId, roleName, serverId;

    public RoleInfoBean(String balance, String vip, String roleLevel, String party, String roleId, String roleName, String serverId) {
        this.balance = balance;
        this.vip = vip;
        this.roleLevel = roleLevel;
        this.party = party;
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverId = serverId;
    }
}
