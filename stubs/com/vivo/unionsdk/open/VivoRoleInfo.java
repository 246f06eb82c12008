/*
 * Stand-in for the vivo union SDK's role report.
 */
package com.vivo.unionsdk.open;

public class VivoRoleInfo {
    private final String text;

    public VivoRoleInfo(String roleId, String roleLevel, String roleName, String serverId, String serverName) {
        text = "role " + roleId + " level " + roleLevel + " " + roleName + " on " + serverId + " " + serverName;
    }

    @Override
    public String toString() {
        return text;
    }
}
