/*
 * Asks the update server whether a newer APK exists, retrying on a schedule, and then reports the
 * outcome to a listener. The constructor builds the request parameters. doInBackground adds the
 * smart-update fields, starts a Timer and blocks on a one-count latch while UpdateRequestTask
 * attempts run on the timer thread. Each failed attempt schedules the next one through
 * doRequestTask, and the latch opens on the first success or after attempt 12. handleResult then
 * turns result and errorMsg into one listener callback on the main thread: failed, exception,
 * has-update or no-update.
 */
package com.lanvelor.fnsdk.core.update.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.update.FNDownloadItem;
import com.lanvelor.fnsdk.core.update.FNSmartUpdateMgr;
import com.lanvelor.fnsdk.core.update.FNUpdateManager2;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * The latch hands data between threads: fields written on the timer thread before countDown are
 * visible to doInBackground after await returns.
 */
public class UpdateInfoTask extends AsyncTask<String, Void, String> {
    ///////////////////////////////////////////////////////////////////////////
// 数据
///////////////////////////////////////////////////////////////////////////
    Context context;

    SsjjFNParameters params;
    SsjjFNListener listener;
    CountDownLatch latch;//线程锁

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Public and never set in this class; when true, handleResult returns before any callback, but
     * the retries still run.
     */
    public boolean hasCancel = false;
    String updateUrl = SsjjFNLang.URL_UPDATE;
    /**
     * Holds the latest attempt's failure and is cleared by a success, so after every attempt fails
     * it carries the final reason.
     */
    String errorMsg = null;
    String result = null;

    ///////////////////////////////////////////////////////////////////////////
// 接口
///////////////////////////////////////////////////////////////////////////

    public UpdateInfoTask(Context context, SsjjFNListener listener) {
        this.context = context;
        this.listener = listener;

        this.params = new SsjjFNParameters();
        params.add("client_id", SsjjFNLogManager.fnGameId);
        params.add("fnpid", SsjjFNLogManager.fnPlatId);
        params.add("pkg_name", context.getPackageName());
        params.add("app_version", SsjjFNLogManager.getInstance().getAppVersion());
        params.add("channel", SsjjFNLogManager.getInstance().getChannel());
        params.add("channelSy", SsjjFNLogManager.getInstance().getSyChannel());
        params.add("did", SsjjFNLogManager.getInstance().getmDid());
        params.add("rid", ChannelEnv.rid);
        String customUpdateKey = SsjjFNLogManager.getInstance().getCustomUpdateKey();
        String customUpdateValue = SsjjFNLogManager.getInstance().getCustomUpdateValue();
        // The custom pair is added only when both the key and the value are non-empty.
        if(customUpdateKey!=null && customUpdateKey.length()>0 &&
                customUpdateValue!=null && customUpdateValue.length()>0){
            params.add(customUpdateKey, customUpdateValue);
        }
        SsjjFNLogManager.getInstance().fillParam(params);

        params.add("cid", ChannelEnv.cid);
        params.add("oid", ChannelEnv.oid);
        params.add("aid", ChannelEnv.aid);
        params.add("ssrc", ChannelEnv.ssrc);
        params.add("skwid", ChannelEnv.skwid);
        params.add("projectId", ChannelEnv.projectId);
        params.add("loginType", ChannelEnv.loginType);
    }

    /**
     * 请求发送后下一次执行时间
     */
    private long getRetryDelay(int time) {
        // Maps the attempt number to a delay: attempt 1 runs at once, 2–3 wait 3 s, 4–5 wait 5 s,
        // 6–7 wait 10 s, 8–9 wait 20 s, 10 waits 30 s, and 11–12 wait 60 s, while any other number
        // gets 120 s. Summed over attempts 1 to 12, the schedule waits 226 s, not counting request
        // time.
        long res = 120 * 1000;
        switch (time) {
            case 1:
                res = 0;
                break;
            case 2:
            case 3:
                res = 1000 * 3;
                break;
            case 4:
            case 5:
                res = 1000 * 5;
                break;
            case 6:
            case 7:
                res = 1000 * 10;
                break;
            case 8:
            case 9:
                res = 1000 * 20;
                break;
            case 10:
                res = 1000 * 30;
                break;
            case 11:
            case 12:
                res = 1000 * 60;
                break;
        }
        return res;
    }

    /**
     * Cancels only the pending task; the Timer itself can still schedule the next attempt.
     */
    private void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = null;
    }

    /**
     * A cancelled Timer cannot schedule again, which is why doInBackground creates a new one after
     * calling this.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    protected String doInBackground(String... params) {
        //填充智能升级需要字段
        FNSmartUpdateMgr.getInstance().fillSmartUpdateParams(context, this.params);
        // A fresh latch for each run; either a success or going past attempt 12 counts it down
        // once.
        latch = new CountDownLatch(1);
        cancelTimerTask();
        cancelTimer();
        timer = new Timer();
        doRequestTask(1);
        try {
            // If the thread is interrupted, the wait ends early and whatever result holds at that
            // moment is returned.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stops the timer thread once the outcome is known.
        cancelTimer();
        return result;
    }

    /**
     * Runs on the main thread, so the listener callbacks made by handleResult arrive there.
     */
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        if (hasCancel) {
            return;
        }
        // The full request URL is attached to every callback so that failures can be traced.
        String requestUrl = SsjjFNUtility.toUrl(updateUrl, params);
        SsjjFNParams request_para = new SsjjFNParams();
        request_para.put("request_url", requestUrl);
        // Checked before result because it is non-null only when no attempt succeeded.
        if (errorMsg != null) {
            if (listener != null)
                listener.onCallback(FNUpdateManager2.CODE_CHECK_UPDATE_FAILED, errorMsg, request_para);
            return;
        }
        try {
            if (result == null || result.trim().length() == 0) {
                String msg = "更新接口错误，返回空#" + SsjjFNUtility.getNM(context) + "#：" + requestUrl;
                LogUtil.e(msg);
                if (listener != null)
                    listener.onCallback(FNUpdateManager2.CODE_CHECK_UPDATE_EXCEPTION, msg, request_para);
                return;
            } else if (result != null && (result.trim().startsWith("<!DOCTYPE") || !result.trim().startsWith("{"))) {
                String msg = "更新接口错误，返回html页面#" + SsjjFNUtility.getNM(context) + "#：" + requestUrl + "\n\n" + result;
                LogUtil.e(msg);
                if (listener != null)
                    listener.onCallback(FNUpdateManager2.CODE_CHECK_UPDATE_EXCEPTION, msg, request_para);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        request_para.put("result", result);
        int callbackCode;
        // FNDownloadItem parses the body, and hasUpdate picks the code. Only an update adds
        // savePath, and with no update the attached downloadList is empty.
        FNDownloadItem item = new FNDownloadItem(context, result);
        ArrayList<FNDownloadItem> downloadList = new ArrayList<FNDownloadItem>();
        if (item.hasUpdate()) {
            //有更新
            downloadList.add(item);
            callbackCode = FNUpdateManager2.CODE_CHECK_HAS_UPDATE;
            request_para.put("savePath", item.getNewApk());
        } else {
            //没有最新的更新
            callbackCode = FNUpdateManager2.CODE_CHECK_NO_UPDATE;
        }
        request_para.putObj("item", item);
        request_para.putObj("downloadList", downloadList);
        if (listener != null) {
            listener.onCallback(callbackCode, "", request_para);
        }
    }

    /**
     * 开启请求任务
     */
    public void doRequestTask(int time) {
        cancelTimerTask();
        // Past attempt 12 no more requests are scheduled and the waiting thread is released,
        // leaving errorMsg from the last failure.
        if (time > 12) {
            //执行完毕
            latch.countDown();
        } else {
            //间隔一段时间再开启新任务
            timerTask = new UpdateRequestTask(this, time);
            timer.schedule(timerTask, getRetryDelay(time));
        }
    }
}
