/*
 * Forwards notification-bar events to download tasks. It is registered with FNNotification by the
 * manager and acts only on a success callback whose eventType is "1" and whose id names a task.
 * For such a callback it calls that task's handleNotificationEvent.
 */
package com.lanvelor.fnsdk.core.download;

import android.text.TextUtils;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;

class DownloadStateListener implements SsjjFNListener{

    final FNDownloadManager manager;

    DownloadStateListener(FNDownloadManager manager){
        this.manager = manager;
    }

    @Override
    public void onCallback(int code, String message, final SsjjFNParams paramsOfCallback) {
        if(code == SsjjFNSDK.CODE_SUCCEED){
            final String id = paramsOfCallback.get("id");
            String eventType = paramsOfCallback.get("eventType");

            // 通知栏事件类型为1时交由对应的下载任务处理
            if("1".equalsIgnoreCase(eventType) && !TextUtils.isEmpty(id)){
                // Reads the manager's package-private map directly, and ids with no task are
                // ignored.
                final FNDownload download = manager.downloads.get(id);
                if (download != null) {
                    download.handleNotificationEvent();
                }
            }
        }
    }
}
