/*
 * Dismiss listener for the update dialog that only writes an info log line when the dialog closes
 * and makes no other calls.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.LogUtil;

class DismissLogListener implements DialogInterface.OnDismissListener
{
    final FNUpdateDialog dialog;

    DismissLogListener(FNUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        LogUtil.i("更新弹窗关闭了");
    }
}
