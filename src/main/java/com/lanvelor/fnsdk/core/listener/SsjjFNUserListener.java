/*
 * Account events: a login with its user, a cancelled login, and a logout.
 */
package com.lanvelor.fnsdk.core.listener;

import com.lanvelor.fnsdk.core.entity.SsjjFNUser;

public interface SsjjFNUserListener {
    void onLoginSucceed(SsjjFNUser user);
    void onLoginCancel();
    void onLogout();
}
