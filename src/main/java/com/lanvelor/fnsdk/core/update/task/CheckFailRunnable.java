/*
 * Main-thread callback that forwards a failed check to the task's listener, reporting the task's
 * apkPath along with the cost and message captured when it was posted.
 */
package com.lanvelor.fnsdk.core.update.task;

class CheckFailRunnable implements Runnable {

    final CheckDownloadApkSuccessTask task;
    final long elapsed;
    final String message;

    CheckFailRunnable(CheckDownloadApkSuccessTask task, long elapsed, String message) {
        this.task = task;
        this.elapsed = elapsed;
        this.message = message;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onCheckFail(task.apkPath, elapsed, message);
        }
    }
}
