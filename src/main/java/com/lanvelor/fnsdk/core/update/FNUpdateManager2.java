/*
 * Drives the in-app APK update flow from one shared instance. checkUpdate fetches update info
 * asynchronously and takes the first offered download item. It then resumes a stored download,
 * jumps to the install prompt, or shows the update dialog. Dialog buttons start, pause or cancel
 * the model's download or open a browser download. The model reports progress, success and failure
 * through downloadListener, which sets the dialog mode and logs milestones; on success an APK
 * check task runs and then InstallStarter. Context, listener, downloadItem, both dialogs and the
 * size and speed counters are fields shared by all these callbacks, and most paths read the
 * context and downloadItem that checkUpdate stored.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.RefUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.customevent.CustomEventValueUtils;
import com.lanvelor.fnsdk.core.update.task.CheckDownloadApkSuccessTask;
import com.lanvelor.fnsdk.core.update.task.UpdateInfoTask;
import com.lanvelor.fnsdk.core.update.ui.FNUpdateDialog;
import com.lanvelor.fnsdk.core.update.ui.FNUpdateTipsDialog;

import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FNUpdateManager2 {


    public static final String PARAM_CODE = "param_code";
    public static final String PARAM_MSG = "param_msg";
    public static final String PARAM_DESC = "desc";
    public static final String PARAM_FORCE = "isForce";  //是否强制更新
    public static final String PARAM_SIZE = "size"; //约包大小
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_MD5 = "md5";
    public static final String PARAM_URL = "url";

    /**
     * Codes sent to the game listener through notifyCallback, alongside the UpdateConstants codes;
     * the failure codes are negative.
     */
    public static final int  CHECK_UPDATE_FAIL = -1; //检查更新失败
    public static final int  CHECK_UPDATE_FAIL_NO_NET = -2; //检查更新失败，无网络
    public static final int  CHECK_UPDATE_FAIL_EXCEPTION = -3; //检查更新异常
    public static final int  CHECK_UPDATE_FAIL_NET_ERROR= -4;
	public static final int UPDATING_FAIL = -6;
	public static final int UPDATE_FINISH_FAIL = -7;

        /**
         * NO_UPDATE has the same value as CODE_CHECK_NO_UPDATE, so a listener cannot tell the two
         * apart by code alone.
         */
        public static final int NO_UPDATE = 1;  //无更新
        public static final int HAS_NORMAL_UPDATE = 3; //有普通更新
        public static final int HAS_FORCE_UPDATE = 4; //有强制更新

    public static final int UPDATE_FINISH_SUCCESS = 10;
    public static final int UPDATE_FAIL_CONTINUE = 9;
    
    public static final int START_NORMAL_UPDATE = 5; //普通更新
    public static final int START_FORCE_UPDATE = 6;  //强制更新
    public static final int CANCEL_NORMAL_UPDATE= 7;
    public static final int CANCEL_FORCE_UPDATE = 8;

    /**
     * Game callback stored by checkUpdate; notifyCallback drops results while it is still null.
     */
    private SsjjFNListener listener = null;


    /**
     * The Activity passed to the last accepted checkUpdate call; the tips dialogs, the install
     * helper and openBrowserDownload all use it.
     */
    Context context;

    /**
     * Performs downloads and keeps the download records; queryDownloadSize works only while this
     * is an FNUpdateModel.
     */
    AbsUpdateModel model = new FNUpdateModel();
    private static FNUpdateManager2 instance;

    FNUpdateTipsDialog tipsDialog;

    FNUpdateDialog updateDialog;

    FNDownloadItem downloadItem; //下载获得的downloadItem，  checkupdate 也可以获取到

    boolean sizeUnknown = false; //无包大小
    /**
     * 更新包大小
     */
    long totalSize;
    /**
     * Set when a download starts; DOWN_SUCC reports the milliseconds elapsed since then as
     * use_time.
     */
    private long downloadStartTime;
    /**
     * Byte count and time of the previous speed sample; updateProgress measures speed between
     * consecutive samples.
     */
    private long lastDownloadedSize;
    private long lastSpeedTime;
    /**
     * Last positive speed in bytes per millisecond, used as the divisor for the remaining-time
     * estimate.
     */
    private long lastSpeed;
    /**
     * Handles the update dialog's buttons; apart from pause, each handler also logs a UI_ACTION
     * event naming what was done.
     */
    private FNUpdateDialog.FNUpdateDialogListener dialogListener = new FNUpdateDialog.FNUpdateDialogListener() {
        @Override
        public void onUpdateDialogShow() {
            //update dialog show
        }

        @Override
        public void onUpdateDialogDismiss() {
            // Only dismissals marked as cancel are handled. Leaving the dialog some other way is
            // logged as "move_out" with no game callback. Pressing the cancel button logs
            // "click_exit" and also reports CANCEL_NORMAL_UPDATE.
            if (updateDialog.isCancelBtnPressed()) {
                String action = "move_out";
                if (updateDialog.hasClickCancelBtn()) {
                    action = "click_exit";
                    notifyCallback(CANCEL_NORMAL_UPDATE, action, new SsjjFNParams());
                }

                FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                        CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_dismiss_" + action));
            }
        }

        @Override
        public void onKeFuEvent() {
            if (listener != null) {
                SsjjFNParams params = new SsjjFNParams();
                HashMap<String,String> map = new HashMap<String, String>();
                // Reads downloadItem without a null check, so this relies on checkUpdate having
                // stored an item before the dialog was shown.
                map.put("desc", downloadItem.getDesc());
                map.put("forces", "" + downloadItem.getForces());
                map.put("version", downloadItem.getVersion());
                params.put("tologdesc", new JSONObject(map).toString());
                // The game gets CANCEL_FORCE_UPDATE with msg "enter_kefu" and the item's desc,
                // forces and version as a JSON string under "tologdesc".
                notifyCallback(CANCEL_FORCE_UPDATE, "enter_kefu", params); //点击客服 跳转客服界面
            }

            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_ke_fu"));
        }

        @Override
        public void onDownloadEvent() {
                downloadStartTime = System.currentTimeMillis();
                lastSpeedTime = System.currentTimeMillis();
                // true turns on the low-storage check; false skips the non-wifi prompt.
                startDownloadIfAllowed(true, false);

            
            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_update_click"));
        }

        @Override
        public void onBrowserDownloadEvent() {
            openBrowserDownload();

            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_browser_download"));
        }

        @Override
        public void onCancelDownloadEvent() {
            // Closes the update dialog and clears the stored download records.
            cancelDownload();

            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_cancel_click"));
        }

        @Override
        public void onPauseEvent() {
            // Only the model is told; no UI_ACTION event is logged for a pause.
            model.pauseDownload();
        }
    };

    /**
     * if you want to change downloadItem's record in local , invoke this function
     */
    final void clearDownload() {
        if (model != null) {
            model.clearDownload();
        }
    }

    /**
     * Routes the model's download callbacks by code. Progress and success go to their handlers. A
     * failure logs DOWN_ERR, switches the dialog to retry mode and shows the model's message in
     * the failure tips. A cancel is only logged.
     */
    private SsjjFNListener downloadListener = new SsjjFNListener() {
        @Override
        public void onCallback(final int code, final String msg, final SsjjFNParams params) {
            LogUtil.i("download call back: code: "  + code + "," + msg + ", params:" + params + ", downdloadItem:" + downloadItem);
            if (code == UpdateConstants.CODE_DOWNLOAD_PROGRESS) {
                handleDownloadProgress(params);
            }  else if (code == UpdateConstants.CODE_DOWNLOAD_SUCCESS) {
                handleDownloadSuccess(params);

            }  else if (code == UpdateConstants.CODE_DOWNLOAD_FAIL) {
                FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.DOWN_ERR, null);
                setDialogMode(4);
                showDownloadFailTips(msg);
            } else if(code == UpdateConstants.CODE_DOWNLOAD_CANCEL) {
                LogUtil.i("download call back: cancel!!!! ");
            }
        }
    };

    private void dismissUpdateDialog() {
            // Clearing the field makes setDialogMode and handleDownloadProgress skip all dialog
            // work after a dismissal.
            if (updateDialog != null) {
                    updateDialog.dismiss();
                    updateDialog = null;
            }
    }



    /**
     * Needs a non-null updateDialog; handleDownloadProgress returns early when there is none.
     * Speed is measured only when the byte count changed and time has moved since the last sample.
     * Example: 512,000 new bytes over 1,000 ms gives 512 bytes/ms, shown as the size of 512,000
     * per second. With 8,000,000 bytes left, the remaining time is 8,000,000 / 512 = 15,625 ms.
     */
    private void updateProgress(float progress, long curSize, long totalSize) {
            // Two fixed decimals, so 42.5 shows as "42.50%".
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String nowProgress = decimalFormat.format(progress);
            updateDialog.setProgressText(nowProgress + "%" + " (" + UpdateUtil.getStringSize(curSize) + "/"
                            + UpdateUtil.getStringSize(totalSize) + ")");

            int curSpeed = 0;
            long currentTime = System.currentTimeMillis();
            if(lastDownloadedSize != curSize && currentTime != lastSpeedTime) {
                // Integer division: below 1 byte per millisecond the speed rounds to 0, and the
                // speed and time labels keep their old text.
                curSpeed = (int) ((curSize - lastDownloadedSize) / (currentTime - lastSpeedTime));
                lastDownloadedSize = curSize;
                lastSpeedTime = currentTime;
            }

            // Seeds the baseline when no earlier sample exists, so the next call has something to
            // measure against.
            if(lastSpeedTime == 0) {
                lastSpeedTime = currentTime;
            }
            if(lastDownloadedSize == 0) {
                lastDownloadedSize = curSize;
            }

            if(curSpeed > 0) {
                lastSpeed = curSpeed;
                // The remaining time is in milliseconds because lastSpeed is in bytes per
                // millisecond.
                int remainTime = (int) ((totalSize - curSize) / lastSpeed);
                if(updateDialog != null) {
                        // Multiplying by 1,000 turns bytes per millisecond into bytes per second
                        // for the label.
                        updateDialog.setSpeed(UpdateUtil.getStringSize(curSpeed * 1000) + "/s");
                        updateDialog.setRemainTime(UpdateUtil.getTimeLeftStr(remainTime));
                }
            }
            LogUtil.i("progess is " + progress + " curSize is " + curSize + " totalsize is " + totalSize);
    }

    private void setDialogMode(int mode) {
            // Ignored when no update dialog is open, so download callbacks after a dismissal
            // change nothing on screen.
            if (updateDialog != null) {
                    /*
                     * 0: 下载中
                     * 1: 提示更新
                     * 2: 继续下载
                     * 3: 安装
                     * 4: 重试下载
                     * 
                     */
                    updateDialog.setMode(mode);
            }
    }

    /**
     * The one outstanding info request; getUpdateInfo cancels it before starting another.
     */
    private UpdateInfoTask updateInfoTask = null;

    /**
     * With no initializer this holds Java's default 0. The next three codes go straight to the
     * updateListener given to checkUpdate.
     */
    public static int CODE_CHECK_HAS_UPDATE;

    public static int CODE_CHECK_NO_UPDATE  = 1;

    public static int CODE_CHECK_UPDATE_FAILED = 2;

    public static int CODE_CHECK_UPDATE_EXCEPTION = 11;
    /**
     * Logs every result, then forwards it to the game only if a listener has been stored.
     */
    private void notifyCallback(int code, String msg, SsjjFNParams params) {
            LogUtil.i("onCallBackUpdate code:" + code + " msg:" + msg);
            if (null != listener) {
                    listener.onCallback(code, msg, params);
            }
    }

    /**
     * Starts the update timer and logs UPDATE_START before the null check. The first call
     * therefore logs with a null context; a null act logs empty install times, then returns.
     */
    public void checkUpdate(final Activity act, final boolean showToastWhenNoUpdate, final SsjjFNListener updateListener) {
    	FNUpdateEventMgr.getInstance().setEventStartTime();
    	String[] times = getAppInstallTimes(act);

    	// The install and last-update times go out as itime and utime with UPDATE_START.
    	FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UPDATE_START,
    	        CustomEventValueUtils.getEventValue(
    	                CustomEventValueUtils.getElementValue("itime", times[0]), CustomEventValueUtils.getElementValue("utime", times[1])));

        if (act == null || updateListener == null) {
                LogUtil.e("checkUpdate err: activity or updateListener is null");
                return;
        }
        // Stored before the platform checks, so later dialogs and notifyCallback use this Activity
        // and listener even when the check is delegated.
        context = act;
        listener = updateListener;

        if(!(act instanceof Activity)) {
                String msg = "checkUpdate err: activity param is not instanceof Activity";
                LogUtil.e(msg);
                notifyCallback(CHECK_UPDATE_FAIL, msg, new SsjjFNParams());
                return ;
        }

        boolean found_cls_platform = false;
        try {
            // If this platform class can be loaded, the check goes by reflection to the SDK
            // adapter's checkUpdate with the same arguments, and this manager does nothing more.
            // Any exception in the lookup or the call is swallowed, and the normal check
            // continues.
            Class<?> cls = Class.forName("com.lanvelor.fnsdk.platform.FNAdapterDemo");
            found_cls_platform = (cls != null);

            if (found_cls_platform) {
                RefUtil.invoke(SsjjFNSDK.getInstance().getSsjjFNAdapter(),
                            "checkUpdate", new Class[]{Activity.class, SsjjFNListener.class}, new Object[]{act, updateListener});
                return;
            }


        } catch (Exception e) {
        }

        /**
         * 海外平台屏蔽检查更新
         */
        if (SsjjFNLogManager.getInstance().isOverseaPlatform()){
            Log.i("fnsdk","it is oversea plat,not need checkUpdater");
            SsjjFNParams params2 = new SsjjFNParams();
            notifyCallback(NO_UPDATE,"", params2);
            return  ;
        }

        // The request uses the application context, while the dialogs later use the Activity
        // itself.
        getUpdateInfo(act.getApplicationContext(), new SsjjFNListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onCallback(int code, String msg, SsjjFNParams params) {
                        ArrayList<FNDownloadItem> downloadList;
                        // Only these two codes with non-null params count as a finished check;
                        // anything else reaches the game as CODE_CHECK_UPDATE_FAILED with the
                        // task's params.
                        if(params != null && (code == UpdateConstants.CODE_CHECK_UPDATE || code == CODE_CHECK_NO_UPDATE)) {
                                downloadList = (ArrayList<FNDownloadItem>) params.getObj("downloadList");
                            if (downloadList == null || downloadList.isEmpty()) {
                                LogUtil.i("checkUpdate:your downloadList is null or empty!");
                                SsjjFNParams params2 = new SsjjFNParams();
                                notifyCallback(NO_UPDATE, "no update", params2);
                                // listener and updateListener are the same object here, so the
                                // game receives code 1 twice: first with "no update", then with
                                // the task's message.
                                updateListener.onCallback(CODE_CHECK_NO_UPDATE, msg, params2);
                                return;
                            }
                            // Only the first list entry is used; it replaces any item from an
                            // earlier check.
                            downloadItem  = downloadList.get(0);

                            // An empty download URL or an empty version is treated as
                            // no update.
                            if (TextUtils.isEmpty(downloadItem.getUrl()) || TextUtils.isEmpty(downloadItem.getVersion())) { //判断是否存在新版本
                                String tips = "checkUpdate: downloadItem has error!";
                                LogUtil.i(tips);
                                SsjjFNParams params2 = new SsjjFNParams();
                                notifyCallback(NO_UPDATE, tips, params2);
                                updateListener.onCallback(CODE_CHECK_NO_UPDATE, tips, params2);
                                return;
                            }
                            LogUtil.i("checkUpdate:" + downloadItem.toString());
                                LogUtil.i("checkUpdate:running In Main Thread?" + (Looper.myLooper() == Looper.getMainLooper()));
                                SsjjFNParams params2 = new SsjjFNParams();
                                params2.put("downloadItem", downloadItem);
                                // The game hears of the update before the flow decides whether to
                                // resume, install or show the dialog.
                                updateListener.onCallback(UpdateConstants.CODE_CHECK_UPDATE, downloadItem.getDesc(), params2);
                                //添加判断是否已经有版本在更新，如果是，直接进入更新，不走检查升级
                                ArrayList<FNDownloadItem> items2 = AbsUpdateModel.getCheckDownloadItems(context.getApplicationContext());
                                // A stored download record takes priority over showing the dialog.
                                // While a download runs, only START_NORMAL_UPDATE is sent. A
                                // finished record of this offer goes straight to the install
                                // prompt; one of an earlier offer leaves the dialog to show.
                                if (items2 != null && items2.size() != 0) {
                                    String key = downloadItem.getKey();
                                    if (!items2.get(0).getKey().equals(key)) {
                                        if (AbsUpdateModel.underWay != null) {
                                            notifyCallback(START_NORMAL_UPDATE, "start normal update", new SsjjFNParams());
                                            return;
                                        }
                                    } else if (items2.get(0).isDownloadSuccess()) {
                                        // Goes to the five-second install prompt, which installs
                                        // on its own unless it is closed or tapped first.
                                        showDownloadSuccessTips(items2.get(0).getApkFile().getPath());
                                        return;
                                    } else {
                                        notifyCallback(START_NORMAL_UPDATE, "start normal update", new SsjjFNParams());
                                        return;
                                    }
                                }
                                // Reached when no record is stored, or when the stored record
                                // belongs to another offer and no download is under way.
                                showUpdateDialog(act, downloadItem);
                        } else if(updateListener != null) {

                        	updateListener.onCallback(CODE_CHECK_UPDATE_FAILED, "checkupdate failed", params);
                        }
                }
        });
}

    /**
     * get download url, md5, version information from server.
     * Notice: checkUpdate already invokes the function, so you needn't invoke it yourself
     * @param context
     * @param callback
     */
    public void getUpdateInfo(Context context, SsjjFNListener callback) {
        // A repeat call marks the earlier task as cancelled and cancels it, so only the newest
        // request is kept.
        if (updateInfoTask != null) {
            updateInfoTask.hasCancel = true;
            updateInfoTask.cancel(true);
            updateInfoTask = null;
        }

        updateInfoTask = new UpdateInfoTask(context, callback);
        SsjjFNLogManager.execAsyncTask(updateInfoTask);
    }

    /**
     * Replaces any open update dialog. The size label uses the item's size when known; otherwise
     * it is filled later by queryDownloadSize or by the first progress report. A partly downloaded
     * item opens in continue mode with its progress. Example: 30 MB of 120 MB gives 0.25 × 100 =
     * 25, and the int cast truncates, so 33.9 shows as 33.
     */
    private void showUpdateDialog(Activity act, FNDownloadItem downloadItem) {
            dismissUpdateDialog();
            updateDialog = new FNUpdateDialog(act);
            updateDialog.setForces(downloadItem.getForces()).setTitle("发现新版本 v" + downloadItem.getVersion())
                    .setUpdateContent(downloadItem.getDesc()).setKeFuVisible(downloadItem.isShowKf())
                    .setFNUpdateDialogListener(dialogListener)
                    .show();

            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION,
                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_ACTION, "update_dialog_show"));

            // Reset for each offer, so progress and the low-storage text use this item's size; 0
            // when the size is unknown.
            totalSize = downloadItem.getTotalSize();
            if (downloadItem.getTotalSize() > 0) {
                updateDialog.setUpdateSizeText("立即更新 (约" + UpdateUtil.getStringSize(downloadItem.getTotalSize()) + ")");
            } else {
                queryDownloadSize(act);
            }
            if (downloadItem.isPartlyDownloaded()) {
                    updateDialog.setMode(2);
                    if (downloadItem.getTotalSize() > 0) {
                        int progress = (int)((float)downloadItem.getHadDownloadedSize() / (float)downloadItem.getTotalSize() * 100);
                        updateDialog.setProgress(progress);
                    } else { //无包大小
                        // With no total the percentage cannot be computed, so the progress bar is
                        // left unset.
                        sizeUnknown = true;
                    }
            }
    }

    private void queryDownloadSize(Context context) {
        if (model != null && model instanceof FNUpdateModel) {
             FNUpdateModel fniModel = (FNUpdateModel) model;
             // Uses the download URL for the size lookup. The result also fills totalSize for
             // the low-storage message.
             fniModel.getDownloadSize(context.getApplicationContext(), downloadItem.getUrl(),
                     new SsjjFNListener() {
                         @Override
                         public void onCallback(int code, String log, SsjjFNParams params) {
                             // Other codes are ignored, so the button keeps its label without a
                             // size.
                             if (code == UpdateConstants.CODE_DOWNLOAD_SIZE_SUCCESS) {
                                 // A dialog dismissed before the size arrives gets no label.
                                 totalSize = params.getLong("dlItemSize");
                                 if (totalSize > 0 && updateDialog != null) {
                                     updateDialog.setUpdateSizeText("立即更新 (约" + UpdateUtil.getStringSize(totalSize) + ")");
                                 }
                             }
                         }
                     });
        }
    }

    /**
     * Each value is turned into text and parsed, so any object whose text is a decimal integer
     * works; a missing key gives "null", and Long.parseLong throws NumberFormatException.
     */
    private void handleDownloadProgress(SsjjFNParams params) {
        if (updateDialog == null) return;
        // Every progress report switches the dialog back to downloading mode.
        setDialogMode(0);

        long progress = Long.parseLong("" + params.getObj("progress"));
        long curSize = Long.parseLong("" + params.getObj("cursize"));
        long totalsize = Long.parseLong("" + params.getObj("totalsize"));

        // totalsize is this report's size and totalSize is the field; the field takes the reported
        // size only when no size was known, and the button label is updated to match.
        if (totalsize > 0 && totalSize <= 0) {  //没有包大小的情况
            totalSize = totalsize;
            updateDialog.setUpdateSizeText("立即更新 (约" + UpdateUtil.getStringSize(totalSize) + ")");
        }
        // The known size stands in when the download reports none; with neither, progress is 0.
        if (totalsize <= 0 && totalSize > 0) {
            totalsize = totalSize;
        }
        // Milestones use the model's own progress value, not the percentage worked out below.
        logProgressMilestone(progress, curSize, totalsize);
        // Example: 25,000,000 of 100,000,000 bytes gives 25.0; with no size at all the bar shows
        // 0.
        float progressFloat = totalsize > 0 ? (float) curSize / (float) totalsize *100 : 0;

        updateDialog.setProgress(progressFloat);
        // Compares the formatted size strings, so the dialog switches to install mode as soon as
        // the current and total sizes print the same, even if the byte counts still differ.
        if(TextUtils.equals(UpdateUtil.getStringSize(curSize), UpdateUtil.getStringSize(totalsize))) {
                setDialogMode(3);
        } else {
                updateProgress(progressFloat, curSize, totalsize);
        }
}
    /**
     * Does nothing without a context. Replaces any open tips dialog and offers install, with a
     * five-second countdown that installs on its own, or a browser download.
     */
    private void showDownloadSuccessTips(String apkPath) {
        if(context == null){
            return;
        }
        dismissTipsDialog();

        // Going by the labels set here, onBrowserDownloadBtnClick serves the left button and
        // onCancelBtnClick the right one.
        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("下载成功")
                .setContent("游戏资源下载成功，请立即安装开启新版本。若一直安装失败，可尝试浏览器下载。")
                .setLeftClickText("浏览器下载")
                .setRightClickText("立即安装(5)")
                .setAutoDismiss(false)
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    // Handles a manual install. A failure is reported as CODE_DOWNLOAD_FAIL with
                    // the item's address as errorFile. An exception closes the prompt and is
                    // reported the same way. Other codes are reported as CODE_UPDATE_FINISH, but
                    // only for silent items.
                    private ApkInstallHelper.ApkInstallListener apkInstallListener = new ApkInstallHelper.ApkInstallListener() {
                        @Override
                        public void onApkInstallListener(int errorCode, String msg) {
                            LogUtil.i("onApkInstallListener: erroCode:" + errorCode + ", msg:" + msg);

                            if (errorCode == ApkInstallHelper.ApkInstallListener.INSTALL_ERROR_FAIL) {
                                // A failed silent install is deliberately not reported.
                                if (!(downloadItem != null && downloadItem.isSilent())) {
                                    SsjjFNParams params = new SsjjFNParams();
                                    params.put("errorFile", downloadItem.getAddress());
                                    notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                                }
                            } else if (errorCode == ApkInstallHelper.ApkInstallListener.INSTALL_ERROR_EXCEPTION) {
                                SsjjFNParams params = new SsjjFNParams();
                                params.put("errorFile", downloadItem.getAddress());
                                dismissTipsDialog();
                                notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                            } else if (downloadItem != null && downloadItem.isSilent()) {
                                dismissTipsDialog();
                                notifyCallback(UpdateConstants.CODE_UPDATE_FINISH, msg, new SsjjFNParams());
                            }
                        }
                    };

                    @Override
                    public void onBrowserDownloadBtnClick() {
                        openBrowserDownload();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        // Stopping the countdown first keeps onFinish from starting a second
                        // install.
                        installCountDown.cancel();
                        ApkInstallHelper.installApk(context, apkPath, apkInstallListener);
                    }
                })
                .show();
        // The countdown stops once install is tapped or the prompt is closed or replaced.
        // Otherwise onFinish starts the install.
        installCountDown = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
                // Stops the countdown once the prompt is gone, so no install starts after it
                // closes.
                boolean showing = tipsDialog != null && tipsDialog.isShowing();
                if (!showing) {
                    this.cancel();
                    return;
                }
                // The label rounds the remaining time up: 4,990 ms left gives (4,990 + 1,000) /
                // 1,000 = 5, and 3,980 ms gives 4.
                String time = (l + 1000)/1000 + "";
                tipsDialog.setRightClickText("立即安装(" + time + ")");
            }

            @Override
            public void onFinish() {
                if (tipsDialog != null) {
                    // This listener applies the same three-way handling as the manual install
                    // listener.
                    ApkInstallHelper.installApk(context, apkPath , new ApkInstallHelper.ApkInstallListener() {
                        @Override
                        public void onApkInstallListener(int errorCode, String msg) {
                            if (errorCode == INSTALL_ERROR_FAIL) {
                                if (!(downloadItem != null && downloadItem.isSilent())) { //单机静默更新失败时，提示重新下载，然后提示更新成功。
                                    SsjjFNParams params = new SsjjFNParams();
                                    params.put("errorFile", downloadItem.getAddress());
                                    notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                                }

                            } else if (errorCode == ApkInstallHelper.ApkInstallListener.INSTALL_ERROR_EXCEPTION) {
                                SsjjFNParams params = new SsjjFNParams();
                                params.put("errorFile", downloadItem.getAddress());
                                dismissTipsDialog();
                                notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                            } else if(downloadItem != null && downloadItem.isSilent()) {
                                dismissTipsDialog();

                                notifyCallback(UpdateConstants.CODE_UPDATE_FINISH, msg, new SsjjFNParams());
                            }
                        }
                    });
                }
            }
        };
        installCountDown.start();
    }

    /**
     * The storage check asks for three times the package size when SD storage is present.
     * For example, a 100 MB package needs 300 MB free. The wifi check runs only when showKongTips
     * is true.
     */
    private void startDownloadIfAllowed(boolean showLowStorage, boolean showKongTips) {
        // When checkSD is false the storage check is skipped; the example in the method comment
        // uses the item's getSize, while the tips text shows totalSize.
        if (showLowStorage && UpdateUtil.checkSD(context) && !UpdateUtil.isSDStorageEnough(downloadItem.getSize() * 3L)) {
            showLowStorageTips();
            return;
        }

        if(showKongTips && !SsjjFNUtility.isConnectedToWifi(context)) {
            showNonWifiTips();
            return;
        }
        // Each start resets the timer and the milestone flags, so a retried download logs its
        // bands again.
        downloadStartTime = System.currentTimeMillis();
        milestone10 = milestone30 = milestone50 = milestone70 = milestone90 = false;
        // With no model or no item nothing starts, and no callback follows.
        if (model != null && downloadItem != null) {
            lastSpeedTime = System.currentTimeMillis();
            model.startDownload(context, downloadItem, downloadListener);
        }
    }


    /**
     * Formats firstInstallTime and lastUpdateTime as "yyyy-MM-dd HH:mm:ss" in the default locale
     * and time zone; any Throwable leaves the unfilled entries as empty strings.
     */
    private String[] getAppInstallTimes(Activity act) {
    	String[] times = new String[] {"", ""};
    	try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            long installTime = pi.firstInstallTime;
            SimpleDateFormat sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String install_time = sdf.format(new Date(installTime));
            times[0] = install_time;

            long updateTime = pi.lastUpdateTime;
            String fn_update_time = sdf.format(new Date(updateTime));
            times[1] = fn_update_time;

        }catch (Throwable e) {
            e.printStackTrace();
        }

    	return times;
    }

    /**
     * Logs DOWN_SUCC with the temp file path and the milliseconds spent downloading. It then
     * clears the records and verifies the file in a background task. A passing check hands over to
     * a new InstallStarter; a failing one logs CHECK_ERR, switches to retry mode and shows the
     * default failure text.
     */
    private void handleDownloadSuccess(SsjjFNParams params) {
        if (updateDialog != null) {
            setDialogMode(3);
        }
        String installFile = params.get("tempfile");

        FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.DOWN_SUCC,
                CustomEventValueUtils.getEventValue(
                        CustomEventValueUtils.getElementValue("tempPath", installFile),
                        CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_SPENT_TIME, "" + (System.currentTimeMillis() - downloadStartTime))
                        ));

        // The records are cleared before the check; the task receives the model, item and file
        // path directly.
        clearDownload();

        // Only one verification runs at a time; a newer success cancels the one in progress.
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        checkTask = new CheckDownloadApkSuccessTask(context, model, downloadItem, installFile,
                new CheckDownloadApkSuccessTask.CheckApkTaskListener() {
                    public void onSuccess(String path, long costTime) {
                        onCompleted(true, costTime);
                    }

                    public void onCheckFail(String path, long costTime, String errorMsg) {
                        onCompleted(false, costTime);
                    }

                    public void onCompleted(boolean solidSuccess, long usedTime) {
                        if (solidSuccess) {
                            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.CHECK_SUCC,
                                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_SPENT_TIME, "" + usedTime));
                        } else {
                            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.CHECK_ERR,
                                    CustomEventValueUtils.getElementValue(FNUpdateEventMgr.ELE_KEY_SPENT_TIME, "" + usedTime));
                            setDialogMode(4);
                            // A null message makes the tips dialog use its built-in "file error,
                            // please download again" text.
                            showDownloadFailTips(null);
                            checkTask = null;
                            return;
                        }

                       new FNUpdateManager2.InstallStarter().start();

                        checkTask = null;
                    }
                });
        SsjjFNLogManager.execAsyncTask(checkTask);
    }

    /**
     * Does nothing without a context. Left opens the browser download; right retries from continue
     * mode with both the storage check and the wifi prompt off.
     */
    private void showDownloadFailTips(String msg) {
        if(context == null){
            return;
        }
        dismissTipsDialog();

        if(TextUtils.isEmpty(msg)){
            msg = "文件错误，请您尝试重新下载更新";
        }

        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("更新失败")
                .setContent(msg)
                .setLeftClickText("浏览器下载")
                .setRightClickText("重新下载")
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    @Override
                    public void onBrowserDownloadBtnClick() {
                        openBrowserDownload();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        setDialogMode(2);
                        startDownloadIfAllowed(false, false);
                    }
                })
                .show();
    }

    /**
     * Left closes the update dialog. Right, when shown, retries with the storage check off, so
     * this prompt cannot appear again for that attempt.
     */
    private void showLowStorageTips() {
        if(context == null){
            return;
        }
        dismissTipsDialog();
        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("温馨提醒")
                .setContent("您手机的SD卡容量不足。当前更新包的大小是" + UpdateUtil.getStringSize(totalSize) + "，请您预留出足够的SD卡容量。")
                .setRightClickText("继续下载")
                .setLeftClickText("稍后下载")
                .hideRightBtn(true)
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    @Override
                    public void onBrowserDownloadBtnClick() {
                        dismissUpdateDialog();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        setDialogMode(2);
                        startDownloadIfAllowed(false, false);

                    }
                })
                .show();
    }

    private void showNonWifiTips() {
        if(context == null){
            return;
        }
        dismissTipsDialog();
        // Left closes the update dialog. Right continues with the storage check on and the wifi
        // prompt off, so this prompt does not reappear.
        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("温馨提醒")
                .setContent("您当前处于非wifi环境下，继续下载将会产生手机流量，确定继续？")
                .setLeftClickText("稍后下载")
                .setRightClickText("继续下载")
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    @Override
                    public void onBrowserDownloadBtnClick() {
                        dismissUpdateDialog();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        setDialogMode(2);
                        startDownloadIfAllowed(true, false);
                    }
                })
                .show();
    }

    /**
     * Created on first use and shared, so every caller works on the same dialogs and download
     * state.
     */
    public static FNUpdateManager2 getInstance() {
        if(instance == null) {
            synchronized (FNUpdateManager2.class) {
                if(instance == null) {
                    instance = new FNUpdateManager2();
                }
            }
        }

        return instance;
    }

    private void showOthersUpdatedTips(Context context) {
        if(context == null){
            return;
        }
        dismissTipsDialog();
        // Despite the labels, left cancels the download and closes the update dialog, while right
        // opens the browser download.
        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("温馨提醒")
                .setContent("90%的小伙伴已经更新，希望您也不要错过哦~")
                .setRightClickText("继续下载")
                .setLeftClickText("以后再说")
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    @Override
                    public void onBrowserDownloadBtnClick() {
                        cancelDownload();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        openBrowserDownload();
                    }
                })
                .show();
    }


    /**
     * Also stops the install countdown, so closing or replacing a tips dialog cancels a pending
     * auto-install.
     */
    private void dismissTipsDialog() {
        if (installCountDown != null) {
            installCountDown.cancel();
        }
        if (tipsDialog != null) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
    }


    /**
     * Package-private like openBrowserDownload, so the dialog listener and the tips buttons share
     * one cancel path.
     */
    final void cancelDownload() {
        //cancel update.
        dismissUpdateDialog();
        if(model != null) {
                model.clearDownload();
        }
    }

    /**
     * When isNoBrowser() is true, browser download is suppressed. Otherwise the download URL is opened in
     * whatever app handles ACTION_VIEW, and failures are only logged.
     */
    final void openBrowserDownload() {
        // Reads downloadItem without a null check, so a checkUpdate must have stored an item
        // first.
        if (downloadItem.isNoBrowser()) {
            return ;
        }

        if(context == null) return;
        try{
                Uri uri = Uri.parse(downloadItem.getUrl());
                Intent intent = new Intent( Intent.ACTION_VIEW, uri);
              context.startActivity(intent);
        } catch(Exception e) {
                e.printStackTrace();
        }
    }



    /**
     * Installs the verified APK. start picks the first successful record and gives up with
     * CODE_DOWNLOAD_FAIL if its file is missing. A silent current offer installs after three
     * seconds. Too little internal memory shows the storage tip. A silent record installs at once
     * on the main thread, and anything else gets the install prompt. Install results are posted to
     * the main thread before touching the dialog.
     */
    class InstallStarter {
        /**
         * Bound to the main looper, so results that arrive on a background thread still touch the
         * dialog on the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Rechecks the file after the delay, since it may be gone by then.
                if (downloadItem != null && tempApk != null && tempApk.exists()) {
                    ApkInstallHelper.installApk(context, tempApk.getPath(), apkInstallListener);
                }
            }
        };

        /**
         * Failure paths read the first stored record for errorFile, not this starter's item.
         */
        class Listener implements ApkInstallHelper.ApkInstallListener {
            @Override
            public void onApkInstallListener(int errorCode, String msg) {
                LogUtil.i("onApkInstallListener: erroCode:" + errorCode + ", msg:" + msg);
                if (errorCode == INSTALL_ERROR_FAIL) {
                    if (!(FNUpdateManager2.this.downloadItem != null && FNUpdateManager2.this.downloadItem.isSilent())) { //单机静默更新失败时，提示重新下载，然后提示更新成功。

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FNDownloadItem downloadItem = model.getDownloadItems(context).get(0);
                                setDialogMode(4);
                                SsjjFNParams params = new SsjjFNParams();
                                params.put("errorFile", downloadItem.getAddress());
                                notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                            }
                        });
                    }

                } else if (errorCode == ApkInstallHelper.ApkInstallListener.INSTALL_ERROR_EXCEPTION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FNDownloadItem downloadItem = model.getDownloadItems(context).get(0);
                            SsjjFNParams params = new SsjjFNParams();
                            params.put("errorFile", downloadItem.getAddress());
                            dismissUpdateDialog();
                            notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, msg, params);
                        }
                    });
                } else if (FNUpdateManager2.this.downloadItem != null && FNUpdateManager2.this.downloadItem.isSilent()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissUpdateDialog();
                                notifyCallback(UpdateConstants.CODE_UPDATE_FINISH, msg, new SsjjFNParams());
                            }
                        });
                }
            }
        }



        /**
         * These shadow the outer fields; FNUpdateManager2.this.downloadItem is the current offer,
         * while downloadItem here is the record chosen in start.
         */
        File tempApk;
        FNDownloadItem downloadItem;
        ApkInstallHelper.ApkInstallListener apkInstallListener = new Listener();

        public void start() {
            List<FNDownloadItem> items = model.getDownloadItems(context);
            downloadItem	= null;
            tempApk = null;
            // Takes the first record marked as downloaded; the loop stops at the first match.
            for(FNDownloadItem ddi : items) {
                if(ddi.isDownloadSuccess()) {
                    downloadItem = ddi;
                    tempApk = downloadItem.getApkFile();
                    break;
                }
            }

            if (downloadItem == null || tempApk == null || !tempApk.exists()) { //下载文件 不存在
               // The records are cleared before the first stored entry is read again for its
               // address.
               clearDownload();
                downloadItem = model.getDownloadItems(context).get(0);
                LogUtil.i("CheckDownloadApkSuccessTask downloaditem  tempApk does not exist, downloadItem:  " + downloadItem);
                setDialogMode(4);

                {
                    SsjjFNParams params = new SsjjFNParams();
                    params.put("errorFile", downloadItem.getAddress());
                    notifyCallback(UpdateConstants.CODE_DOWNLOAD_FAIL, "文件不存在", params);
                    return; // intercept
                }

            }


            // Tests the current offer's silent flag, not the record's; this path waits 3,000 ms
            // and skips the memory check.
            if (FNUpdateManager2.this.downloadItem != null && FNUpdateManager2.this.downloadItem.isSilent()) {
                handler.postDelayed(runnable, 3000);
                return;
            }

            // Example: a 150 MB package with 100 MB of free internal memory switches the dialog to
            // the update-prompt mode and shows the storage tip instead of installing.
            if (downloadItem.getSize() > SsjjFNUtility.getAvailableInternalMemorySize(context)) {
                setDialogMode(1);
                if (updateDialog != null) {
                    updateDialog.updateStorageTips(UpdateUtil.getStringSize(downloadItem.getSize()));
                }
                return;
            }

            if (downloadItem.isSilent()) { //静默更新成功，直接回调更新成功，让游戏自己操作。
                // Installs right away on the main thread; from any other thread the install is
                // posted to it.
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    ApkInstallHelper.installApk(context, tempApk.getPath(), apkInstallListener);
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApkInstallHelper.installApk(context, tempApk.getPath(), apkInstallListener);
                        }
                    });
                }
            } else {
                showDownloadSuccessTips(tempApk.getPath());
            }
        }
    }

    final void showPeersUpdatedTipsNeedUpdate(final Context context) {
        if(context == null){
            return;
        }
        dismissTipsDialog();
        // Left cancels the download and closes the update dialog; right opens the browser
        // download, whatever the labels say.
        tipsDialog = new FNUpdateTipsDialog(context)
                .setTitle("温馨提醒")
                .setContent("90%的小伙伴已经更新，快来一起更新吧！")
                .setRightClickText("立即下载")
                .setLeftClickText("以后再说")
                .setTipsDialogListener(new FNUpdateTipsDialog.FNUpdateTipsDialogListener() {
                    @Override
                    public void onBrowserDownloadBtnClick() {
                        cancelDownload();
                    }

                    @Override
                    public void onCancelBtnClick() {
                        openBrowserDownload();
                    }
                })
                .show();
    }



    /**
     * Bands the model's progress into 10, 30, 50, 70 and 90 and logs DOWN_PROGRESS the first time
     * each band is reached. Example: reports of 35 and then 45 log once, for band 30. Values below
     * 10 or from 100 up log nothing.
     */
    private void logProgressMilestone(long progress, long cursize, long totalsize) {
        boolean isNew = false;
        if (progress < 10) {
            return;
        } else if (progress < 30) {
            isNew = !milestone10;
            milestone10 = true;
        } else if (progress < 50) {
            isNew = !milestone30;
            milestone30 = true;
        } else if (progress < 70) {
            isNew = !milestone50;
            milestone50 = true;
        } else if (progress < 90) {
            isNew = !milestone70;
            milestone70 = true;
        } else if (progress < 100) {
            isNew = !milestone90;
            milestone90 = true;
        }

        if (isNew) {
            String progressStr = CustomEventValueUtils.getElementValue("progress", progress + "%");
            String cursizeStr = CustomEventValueUtils.getElementValue("cursize", "" + cursize);
            String totalsizeStr = CustomEventValueUtils.getElementValue("totalsize", "" + totalsize);
            String eventValue = CustomEventValueUtils.getEventValue(progressStr, cursizeStr, totalsizeStr);
            FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.DOWN_PROGRESS, eventValue);
        }
    }

    /**
     * Reset at each download start, so each band is logged once per download.
     */
    private boolean milestone10 = false;
    private boolean milestone30 = false;
    private boolean milestone50 = false;
    private boolean milestone70 = false;
    private boolean milestone90 = false;

    /**
     * The verification task in progress; nulled when it completes, and cancelled if another
     * download success arrives first.
     */
    private CheckDownloadApkSuccessTask checkTask;

    /**
     * Kept as a field so dismissTipsDialog can stop a countdown started by
     * showDownloadSuccessTips.
     */
    private CountDownTimer installCountDown;
}
