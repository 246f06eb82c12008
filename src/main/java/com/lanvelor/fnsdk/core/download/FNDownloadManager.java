/*
 * Manages download tasks by string id and routes named function calls to them. invoke matches a
 * function name case-insensitively and dispatches to start, toggle, cancel, bandwidth or
 * listener-registration methods. Each of these looks up an FNDownload in the id map, and
 * startDownload creates one when it is absent. Listeners added with setCallbackDownloadState are
 * kept in one list that is handed to each new task and also told of request errors, so they should
 * be added before downloads start. The first start also registers one notification listener that
 * routes notification-bar events back to tasks.
 */
package com.lanvelor.fnsdk.core.download;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.commonNotification.FNNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载任务管理
 */
public class FNDownloadManager {
    /**
     * Function names that invoke and isSurportFunc match case-insensitively.
     */
    public static String FUNC_startDownload = "startDownload";

    public static String FUNC_toggleDownload = "toggleDownload";

    public static String FUNC_cancelDownload = "cancelDownload";

    public static String FUNC_setCallbackDownloadState = "setCallbackDownloadState";

    public static String FUNC_setBandWidthLimit = "setBandWidthLimit";

    /**
     * Static and created once, so only one listener is registered with FNNotification however many
     * tasks start.
     */
    private static SsjjFNListener notificationListener;

    /**
     * Keyed by task id, and package-private so DownloadStateListener can find tasks.
     */
    Map<String, FNDownload> downloads = new HashMap<String, FNDownload>();

    /**
     * This list object is passed to each new FNDownload and is also used here to report request
     * errors.
     */
    private List<SsjjFNListener> callbacks = new ArrayList<SsjjFNListener>();

    private FNDownloadManager() {
    }

    /**
     * The instance is built on the first getInstance call, and class initialization builds it
     * exactly once.
     */
    private static class InstanceHolder {
        private static final FNDownloadManager instance = new FNDownloadManager();
    }

    /**
     * 回调
     */
    private void notifyCallbacks(int code, String message, SsjjFNParams params) {
        // The try wraps the whole loop, so an exception from one listener stops the listeners
        // after it from being told.
        try {

            if (callbacks != null && !callbacks.isEmpty()) {
                for (SsjjFNListener callback : callbacks) {
                    // Null entries, which setCallbackDownloadState can add, are skipped.
                    if (callback != null) {
                        callback.onCallback(code, message, params);
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否匹配列表中值
     */
    private boolean matchesAny(String func, String... strs) {
        // Returns false for a null or blank name or for no candidates. The comparison ignores
        // case, so "STARTDOWNLOAD" matches "startDownload".
        if (func == null || func.trim().length() <= 0 || strs == null || strs.length <= 0) {
            return false;
        }

        for (String str : strs) {
            if (func.equalsIgnoreCase(str)) {
                return true;
            }
        }

        return false;
    }

    public static FNDownloadManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 取消下载，结果通过下载状态回调返回
     */
    public void cancelDownload(SsjjFNParams params, SsjjFNListener callback) {
        try {
            // Errors go to the registered status listeners, not to the callback argument, and with
            // none registered they go nowhere.
            if (params == null) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "SsjjFNParams为空", callbackParams);
                return;
            }

            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "任务id为空", callbackParams);
                return;
            }

            FNDownload download = downloads.get(id);
            if (download != null) {
                // Defaults to false when the key is missing.
                boolean isNeedCleanData = params.get("isNeedCleanData", false);
                download.cancelDownload(isNeedCleanData);
            } else {
                SsjjFNParams callbackParams = new SsjjFNParams();
                callbackParams.put("id", id);
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "未创建id为 " + id + " 的任务", callbackParams);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean invoke(Activity activity, String func, SsjjFNParams params, SsjjFNListener callback) {
        try {
            // Returns true once a name matches and its method returns. It returns false for an
            // unknown name or if dispatch throws.
            if (FUNC_setCallbackDownloadState.equalsIgnoreCase(func)) {
                setCallbackDownloadState(params, callback);
            } else if (FUNC_startDownload.equalsIgnoreCase(func)) {
                startDownload(activity, params, callback);
            } else if (FUNC_toggleDownload.equalsIgnoreCase(func)) {
                toggleDownload(params, callback);
            } else if (FUNC_cancelDownload.equalsIgnoreCase(func)) {
                cancelDownload(params, callback);
            } else if (FUNC_setBandWidthLimit.equalsIgnoreCase(func)) {
                setBandWidthLimit(params, callback);
            } else {
                return false;
            }

            return true;
        } catch (Throwable e) {
        }

        return false;
    }

    public boolean isSurportFunc(String func) {
        // Checks the same names that invoke dispatches, so true here means invoke will handle the
        // call.
        return matchesAny(func, FUNC_startDownload, FUNC_toggleDownload, FUNC_cancelDownload,
                FUNC_setCallbackDownloadState, FUNC_setBandWidthLimit);
    }

    /**
     * 当游戏激活时
     */
    public void onStart() {
        try {
            if (downloads != null && !downloads.isEmpty()) {
                for (Map.Entry<String, FNDownload> entry : downloads.entrySet()) {
                    FNDownload download = entry.getValue();
                    // Forwarded to every task, in map iteration order.
                    download.onActivityStart();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 当游戏在后台或退出
     */
    public void onStop() {
        try {
            if (downloads != null && !downloads.isEmpty()) {
                for (Map.Entry<String, FNDownload> entry : downloads.entrySet()) {
                    FNDownload download = entry.getValue();
                    // Every task is stopped with true.
                    download.onActivityStop(true);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Both fields are left empty, so the manager can take new tasks and listeners afterwards.
        try {
            if (downloads != null && !downloads.isEmpty()) {
                for (Map.Entry<String, FNDownload> entry : downloads.entrySet()) {
                    FNDownload download = entry.getValue();
                    // Each task is told to clear before the map is emptied.
                    download.clearDownload();
                }

                downloads.clear();
            }

            downloads = new HashMap<String, FNDownload>();

            if (callbacks != null && !callbacks.isEmpty()) {
                callbacks.clear();
            }

            callbacks = new ArrayList<SsjjFNListener>();

        } catch (Throwable e) {
        }
    }

    /**
     * 设置下载带宽限制
     *
     * @param callback 用于返回设置下载带宽限制的结果，params为空，code为0：成功，code为1：失败，message为失败原因
     */
    public void setBandWidthLimit(SsjjFNParams params, SsjjFNListener callback) {
        try {
            if (params == null) {
                if (callback != null) {
                    SsjjFNParams callbackParams = new SsjjFNParams();
                    callback.onCallback(SsjjFNSDK.CODE_FAILED, "SsjjFNParams为空", callbackParams);
                }
                return;
            }

            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                if (callback != null) {
                    SsjjFNParams callbackParams = new SsjjFNParams();
                    callback.onCallback(SsjjFNSDK.CODE_FAILED, "任务id为空", callbackParams);
                }
                return;
            }

            FNDownload download = downloads.get(id);
            if (download != null) {
                // A missing or non-positive value means no limit. For example, -5 reports success
                // with the no-limit message and sets 0, while 200 reports success and sets 200.
                int bandWidthLimit = params.get("bandWidthLimit", 0);
                if (bandWidthLimit <= 0) {
                    if (callback != null) {
                        SsjjFNParams callbackParams = new SsjjFNParams();
                        // Unlike start, toggle and cancel, this method answers through its own
                        // callback argument, and it answers before the limit is applied.
                        callback.onCallback(SsjjFNSDK.CODE_SUCCEED, "下载速度限制需要为大于0的整数，当前不限速", callbackParams);
                    }

                    bandWidthLimit = 0;
                } else {
                    if (callback != null) {
                        SsjjFNParams callbackParams = new SsjjFNParams();
                        callback.onCallback(SsjjFNSDK.CODE_SUCCEED, "限速成功", callbackParams);
                    }
                }

                download.setBandWidthLimit(bandWidthLimit);
            } else {
                SsjjFNParams callbackParams = new SsjjFNParams();
                callbackParams.put("id", id);
                if (callback != null) {
                    callback.onCallback(SsjjFNSDK.CODE_FAILED, "未创建id为 " + id + " 的任务", callbackParams);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * 设置下载状态回调
     *
     * @param callback 下载状态回调
     */
    public void setCallbackDownloadState(SsjjFNParams params, SsjjFNListener callback) {
        // Adds the listener with no null or duplicate check, so a listener added twice is told
        // twice. params is not read.
        callbacks.add(callback);
    }

    /**
     * 开始下载，结果通过下载状态回调返回
     */
    public void startDownload(Context context, SsjjFNParams params, SsjjFNListener callback) {
        try {
            if (params == null) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "SsjjFNParams为空", callbackParams);
                return;
            }

            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "任务id为空", callbackParams);
                return;
            }

            FNDownload download = downloads.get(id);
            // A task with the same id is reused, so a repeated start goes to the same FNDownload.
            if (download == null) {
                download = new FNDownload(id, context, callbacks);
                downloads.put(id, download);
            }

            // Registered on the first start, with null passed as the params argument.
            if (notificationListener == null) {
                notificationListener = new DownloadStateListener(this);
                FNNotification.getInstance().setCallbackNotificationState(null, notificationListener); //发布订阅
            }

            // Called for both new and reused tasks, and the outcome reaches the status listeners,
            // not the callback argument.
            download.startDownload(params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停\继续下载数据包，结果通过下载状态回调返回
     */
    public void toggleDownload(SsjjFNParams params, SsjjFNListener callback) {
        try {
            if (params == null) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "SsjjFNParams为空", callbackParams);
                return;
            }

            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                SsjjFNParams callbackParams = new SsjjFNParams();
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "任务id为空", callbackParams);
                return;
            }

            FNDownload download = downloads.get(id);
            if (download != null) {
                download.toggleDownload(params);
            } else {
                SsjjFNParams callbackParams = new SsjjFNParams();
                callbackParams.put("id", id);
                notifyCallbacks(SsjjFNSDK.CODE_FAILED, "未创建id为 " + id + " 的任务", callbackParams);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
