/*
 * Routes clicks on FNUpdateDialog's close, update, skip and bottom buttons by comparing view
 * references. Each click is forwarded to the dialog's listener when one is set, and update and
 * bottom clicks also move the dialog to a new mode.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.view.View;

import com.lanvelor.fnsdk.core.LogUtil;

class UpdateClickListener implements View.OnClickListener
{
    final FNUpdateDialog dialog;

    UpdateClickListener(FNUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Close and skip only notify the listener; this class neither dismisses the dialog nor
        // changes its mode for them.
        if (v == dialog.closeBtn) {
            LogUtil.i("点击了关闭按钮");
            if (dialog.listener != null) {
                dialog.listener.onClose();
            }
        } else if (v == dialog.updateBtn) {
            LogUtil.i("点击了立即更新");
            if (dialog.listener != null) {
                dialog.listener.onStartDownload(dialog.updateInfo);
            }
            // setMode(6) runs even when no listener is set.
            dialog.setMode(6);
        } else if (v == dialog.skipBtn) {
            LogUtil.i("点击了跳过");
            if (dialog.listener != null) {
                dialog.listener.onCancelUpdate();
            }
        } else if (v == dialog.bottomBtn) {
            // 底部按钮
            if (dialog.mode == 1) {
                if (dialog.listener != null) {
                    dialog.listener.onPause();
                }
                dialog.setMode(2);
            } else if (dialog.mode == 6) {
                if (dialog.listener != null) {
                    dialog.listener.onPause();
                }
                dialog.setMode(2);
            } else if (dialog.mode == 0) {
                if (dialog.listener != null) {
                    dialog.listener.onPause();
                }
                dialog.setMode(2);
            }  else if (dialog.mode == 2) {
                if (dialog.listener != null) {
                    dialog.listener.onContinueDownload();
                }
                dialog.setMode(6);
            }
        }
    }
}
