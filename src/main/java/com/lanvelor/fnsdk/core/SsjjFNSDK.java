/*
 * Routes the game's SDK calls to one channel adapter. init records the activity, logs the init
 * start, loads the class named by FNConfig.adapterClass through its no-argument constructor,
 * copies the FN ids into SsjjFNLogManager and then runs the adapter's own init; the start, success
 * and failure of init and login are logged as custom events. Until a load succeeds the field holds
 * a base SsjjFNAdapter whose calls do nothing. The user listener is kept here so that it reaches
 * the adapter whether setUserListener comes before or after init.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.customevent.CustomEventName;
import com.lanvelor.fnsdk.core.customevent.FNCustomEventMgr;
import com.lanvelor.fnsdk.core.download.FNDownloadManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.lang.reflect.Constructor;

/**
 * The SDK facade that the game calls. init creates the channel adapter named in FNConfig, and the
 * account, pay, exit, log and UI calls go to it; before that the base adapter does nothing.
 */
public class SsjjFNSDK {
    /**
     * The codes handed to SsjjFNListener: 0 for success, 1 for failure.
     */
    public static final int CODE_SUCCEED = 0;
    public static final int CODE_FAILED = 1;

    private static final SsjjFNSDK instance = new SsjjFNSDK();

    /**
     * Starts as the do-nothing base, so calls before init are harmless; it is replaced only when
     * init loads the configured class.
     */
    private SsjjFNAdapter adapter = new SsjjFNAdapter();
    private SsjjFNUserListener userListener;
    private Activity activity;

    public static SsjjFNSDK getInstance() {
        return instance;
    }

    public SsjjFNAdapter getSsjjFNAdapter() {
        return adapter;
    }

    public Activity getActivity() {
        return activity;
    }

    public void init(Activity activity, final SsjjFNInitListener listener) {
        this.activity = activity;
        final FNCustomEventMgr events = FNCustomEventMgr.getInstance();
        events.init(activity);
        events.logEvent(CustomEventName.SDK_INIT_START);
        try {
            Constructor<?> constructor = Class.forName(FNConfig.adapterClass).getDeclaredConstructor();
            // setAccessible lets the adapter keep a non-public constructor.
            constructor.setAccessible(true);
            adapter = (SsjjFNAdapter) constructor.newInstance();
        } catch (Exception e) {
            events.logEvent(CustomEventName.SDK_INIT_FAIL);
            listener.onFailed("no platform adapter: " + FNConfig.adapterClass);
            return;
        }
        SsjjFNLogManager.fnGameId = FNConfig.fn_gameId;
        SsjjFNLogManager.fnPlatId = FNConfig.fn_platformId;
        // A listener set before init went to the base adapter, which drops it, so it is handed
        // again to the newly loaded one.
        if (userListener != null) {
            adapter.setUserListener(userListener);
        }
        // The adapter's result is wrapped so that the success or failure event is logged before
        // the game's listener hears it.
        adapter.init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                events.logEvent(CustomEventName.SDK_INIT_SUCC);
                listener.onSucceed();
            }

            @Override
            public void onFailed(String msg) {
                events.logEvent(CustomEventName.SDK_INIT_FAIL, msg);
                listener.onFailed(msg);
            }
        });
    }

    public void setUserListener(final SsjjFNUserListener listener) {
        // Wraps the game's listener so that login success and cancel are logged before it is
        // called; logout is passed on with no event.
        userListener = new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                FNCustomEventMgr.getInstance().logEvent(CustomEventName.SDK_LOGIN_SUCC);
                listener.onLoginSucceed(user);
            }

            @Override
            public void onLoginCancel() {
                FNCustomEventMgr.getInstance().logEvent(CustomEventName.SDK_LOGIN_CANCEL);
                listener.onLoginCancel();
            }

            @Override
            public void onLogout() {
                listener.onLogout();
            }
        };
        // Given at once to the current adapter, and again by init if init loads a new one later.
        adapter.setUserListener(userListener);
    }

    public boolean isSurportFunc(String func) {
        return adapter.isSurportFunc(func);
    }

    /**
     * The adapter answers first; then the download manager's names and checkPermissions; any other
     * name is not supported here.
     */
    public void invoke(Activity activity, String api, SsjjFNParams params, SsjjFNListener listener) {
        // For example, api "checkPermissions" goes to PermissionMgr unless the adapter or the
        // download manager takes it first; a name that none of them takes gets CODE_FAILED with
        // "not supported: " and the name, and nothing at all when listener is null.
        if (adapter.invoke(activity, api, params, listener)) {
            return;
        }
        if (FNDownloadManager.getInstance().isSurportFunc(api)) {
            FNDownloadManager.getInstance().invoke(activity, api, params, listener);
        } else if ("checkPermissions".equals(api)) {
            PermissionMgr.getInstance().checkPermissions(activity, params, listener);
        } else if (listener != null) {
            listener.onCallback(CODE_FAILED, "not supported: " + api, params);
        }
    }

    public void login(Activity activity) {
        // The start event is logged before the adapter call, so the matching succ or cancel event
        // measures the whole login.
        FNCustomEventMgr.getInstance().logEvent(CustomEventName.SDK_LOGIN_START);
        adapter.login(activity);
    }

    public void logout(Activity activity) {
        adapter.logout(activity);
    }

    public void switchUser(Activity activity) {
        adapter.switchUser(activity);
    }

    public void setOauthData(Activity activity, String data) {
        adapter.setOauthData(activity, data);
    }

    public void pay(Activity activity, SsjjFNProduct product, SsjjFNPayListener listener) {
        adapter.pay(activity, product, listener);
    }

    public void exit(SsjjFNExitListener listener) {
        adapter.exit(listener);
    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
        adapter.showPlatformExitDialog(listener);
    }

    public void onNewIntent(Intent intent) {
        adapter.onNewIntent(intent);
    }

    public void logLoginFinish(String uid) {
        adapter.logLoginFinish(uid);
    }

    public void logSelectServer(String roleLevel, String userName, String serverId) {
        adapter.logSelectServer(roleLevel, userName, serverId);
    }

    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        adapter.logCreateRole(roleId, roleName, serverId, serverName);
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        adapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
    }

    public void logRoleLevel(String roleLevel, String serverId) {
        adapter.logRoleLevel(roleLevel, serverId);
    }

    public void showFloatBar(Activity activity) {
        adapter.showFloatBar(activity);
    }

    public void hideFloatBar(Activity activity) {
        adapter.hideFloatBar(activity);
    }

    public void showBBS(Activity activity) {
        adapter.showBBS(activity);
    }

    public void showGameCenter(Activity activity) {
        adapter.showGameCenter(activity);
    }

    public void showUserCenter(Activity activity) {
        adapter.showUserCenter(activity);
    }
}
