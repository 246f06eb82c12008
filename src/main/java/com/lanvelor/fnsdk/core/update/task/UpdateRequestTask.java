/*
 * Runs one scheduled update request. It checks connectivity and calls the update URL with the
 * owning task's params. On success it stores the body and releases the latch; when there is no
 * network or any exception occurs, it records errorMsg and asks the task to schedule attempt + 1.
 */
package com.lanvelor.fnsdk.core.update.task;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNUtility;

import java.util.TimerTask;

class UpdateRequestTask extends TimerTask {

    final UpdateInfoTask task;
    final int attempt;

    UpdateRequestTask(UpdateInfoTask task, int attempt) {
        this.task = task;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        LogUtil.i("执行第 " + attempt + " 次更新请求");
        if (!SsjjFNUtility.checkNet2(task.context.getApplicationContext())) {
            LogUtil.i("执行第 " + attempt + " 次更新请求失败，当前设备无网络");
            task.errorMsg = "当前设备无网络";
            task.doRequestTask(attempt + 1);
            return;
        }
        try {
            task.result = SsjjFNUtility.openUrl(task.context, task.updateUrl, "GET", task.params);
            task.errorMsg = null;
            // errorMsg is cleared before countDown so that handleResult treats this as a success.
            task.latch.countDown();
        } catch (Exception e) {
            e.printStackTrace();
            task.errorMsg = "exception:" + e.getMessage();
            if (e instanceof SsjjFNException) {
                int code = ((SsjjFNException) e).getStatuCode();
                LogUtil.i("执行第 " + attempt + " 次更新请求失败，code: " + code + " msg: " + task.errorMsg);
            }
            task.doRequestTask(attempt + 1);
        }
    }
}
