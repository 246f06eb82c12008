/*
 * Runs a permission request in two steps: checkPermissions answers at once when every permission
 * is already held, and otherwise shows a dialog whose OK button starts Android's request. The
 * listener waits in the singleton until the host activity hands the result to
 * onRequestPermissionsResult, as MainActivity does. A second OK before that result arrives
 * replaces the stored listener.
 */
package com.lanvelor.fnsdk.core.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;

/**
 * Asks for Android permissions: first a dialog with the caller's texts, then Android's own
 * request, whose answer the host activity hands on to onRequestPermissionsResult.
 */
public class PermissionMgr {
    /**
     * Marks the request so that onRequestPermissionsResult can skip results of other requests that
     * the activity forwards.
     */
    public static final int REQUEST_CODE = 4399;
    private static final PermissionMgr instance = new PermissionMgr();

    private SsjjFNListener pendingListener;
    private SsjjFNParams pendingParams;

    public static PermissionMgr getInstance() {
        return instance;
    }

    /**
     * Stops at the first permission not granted; with no permissions at all it returns true.
     */
    public boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * params: title, msg, btnCancelTxt, btnOkTxt, and the permissions separated by commas. The
     * listener gets 0 when all are granted.
     */
    public void checkPermissions(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        // The text is split at each comma with no trimming, so "a,b" gives the two names "a" and
        // "b".
        final String[] permissions = params.get("permissions").split(",");
        if (hasPermission(activity, permissions)) {
            listener.onCallback(SsjjFNSDK.CODE_SUCCEED, "granted", params);
            return;
        }
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(params.get("title"))
                .setMessage(params.get("msg"))
                .setCancelable(false)
                .setNegativeButton(params.get("btnCancelTxt"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCallback(SsjjFNSDK.CODE_FAILED, "cancel", params);
                    }
                })
                .setPositiveButton(params.get("btnOkTxt"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingListener = listener;
                        pendingParams = params;
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                    }
                })
                .show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another request code, or one that arrives with nothing pending, is ignored.
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return;
        }
        SsjjFNListener listener = pendingListener;
        // The listener is cleared before the callback, so a repeated result does not answer the
        // same listener twice.
        pendingListener = null;
        // An empty result array counts as denied; for example, results {granted, denied} give
        // denied, and only all granted gives success.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onCallback(granted ? SsjjFNSDK.CODE_SUCCEED : SsjjFNSDK.CODE_FAILED, granted ? "granted" : "denied", pendingParams);
    }
}
