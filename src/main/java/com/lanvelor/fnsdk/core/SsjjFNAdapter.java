/*
 * Gives every channel call a default that a channel adapter overrides: the account, pay, log, exit
 * and UI calls do nothing, isSurportFunc and invoke answer false, and isIn helps a subclass answer
 * isSurportFunc from a list of names. SsjjFNSDK holds one instance, this base class until init
 * loads the configured subclass, and passes the game's calls straight to it.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;

/**
 * Base of a channel adapter: each call that a channel does not take does nothing, and each
 * question answers false.
 */
public class SsjjFNAdapter {
    public boolean isSurportFunc(String func) {
        return false;
    }

    /**
     * True when func equals one of the tags, e.g. isIn("pay", "login", "pay") is true; no tags or
     * a null func give false, while a null tag throws since equals is called on the tag.
     */
    protected boolean isIn(String func, String... tags) {
        for (String tag : tags) {
            if (tag.equals(func)) {
                return true;
            }
        }
        return false;
    }

    public void init(Activity activity, SsjjFNInitListener listener) {
    }

    public void setUserListener(SsjjFNUserListener listener) {
    }

    public void login(Activity activity) {
    }

    public void logout(Activity activity) {
    }

    public void switchUser(Activity activity) {
    }

    public void setOauthData(Activity activity, String data) {
    }

    public void pay(Activity activity, SsjjFNProduct product, SsjjFNPayListener listener) {
    }

    public void logLoginFinish(String uid) {
    }

    public void logSelectServer(String roleLevel, String userName, String serverId) {
    }

    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
    }

    public void logRoleLevel(String roleLevel, String serverId) {
    }

    public void exit(SsjjFNExitListener listener) {
    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
    }

    public void showFloatBar(Activity activity) {
    }

    public void hideFloatBar(Activity activity) {
    }

    public void showBBS(Activity activity) {
    }

    public void showGameCenter(Activity activity) {
    }

    public void showUserCenter(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * False means not handled, so SsjjFNSDK.invoke goes on to its own APIs; a subclass that takes
     * the call returns true and answers the listener itself.
     */
    public boolean invoke(Activity activity, String api, SsjjFNParams params, SsjjFNListener listener) {
        return false;
    }
}
