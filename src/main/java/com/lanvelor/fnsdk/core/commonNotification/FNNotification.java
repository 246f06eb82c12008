/*
 * Shows a download-style notification for each task id, with a progress bar out of 100 and an
 * optional action button whose broadcast returns to this receiver. The listener lives on the
 * singleton because the system builds a fresh receiver for each broadcast, so onReceive reads it
 * from instance; setCallbackNotificationState just replaces it.
 */
package com.lanvelor.fnsdk.core.commonNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;

/**
 * Posts and updates the SDK's notifications, one per task id. A tap on a notification's action
 * comes back here (the manifest declares this class as a receiver) and goes to the registered
 * listener as (0, "", {id, eventType: "1"}).
 */
public class FNNotification extends BroadcastReceiver {
    private static final String CHANNEL = "fn_download";
    private static final FNNotification instance = new FNNotification();

    private SsjjFNListener listener;

    public static FNNotification getInstance() {
        return instance;
    }

    public void setCallbackNotificationState(SsjjFNParams params, SsjjFNListener listener) {
        // The params are not used; a later call replaces the listener.
        this.listener = listener;
    }

    /**
     * Posts or updates the notification of the task; no action when actionText is null.
     */
    public void notify(Context context, String id, String text, int progress, String actionText) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel, and creating one that already
            // exists again is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(id).setContentText(text)
                .setProgress(100, progress, false).setOnlyAlertOnce(true);
        if (actionText != null) {
            Intent intent = new Intent(context, FNNotification.class).putExtra("id", id);
            // id.hashCode() as the request code gives each task its own PendingIntent, and
            // FLAG_UPDATE_CURRENT keeps its id extra current.
            builder.addAction(0, actionText, PendingIntent.getBroadcast(context, id.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Tag id with number 0 names the notification, so a later call for the same id replaces it
        // and cancel removes it.
        manager.notify(id, 0, builder.build());
    }

    public void cancel(Context context, String id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SsjjFNListener l = instance.listener;
        if (l != null) {
            SsjjFNParams params = new SsjjFNParams();
            params.put("id", intent.getStringExtra("id"));
            params.put("eventType", "1");
            l.onCallback(SsjjFNSDK.CODE_SUCCEED, "", params);
        }
    }
}
