package com.lanvelor.fnsdk.core.update.ui;

import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.LogUtil;

/**
 * Only logs the close, like DismissLogListener for the update dialog.
 */
class TipsDismissListener implements DialogInterface.OnDismissListener
{
    final FNUpdateTipsDialog dialog;

    TipsDismissListener(FNUpdateTipsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Only a log line, whatever closed the dialog; no other state changes.
        LogUtil.i("提示弹窗关闭了");
    }
}
