/*
 * Handles both buttons of FNUpdateTipsDialog by comparing the clicked view with the dialog's
 * button fields. It logs a UI_ACTION event with the button's current text, dismisses the dialog if
 * autoDismiss is set, then notifies the listener.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.view.View;

import com.lanvelor.fnsdk.core.customevent.CustomEventValueUtils;
import com.lanvelor.fnsdk.core.update.FNUpdateEventMgr;

class TipsClickListener implements View.OnClickListener
{
    final FNUpdateTipsDialog dialog;

    TipsClickListener(FNUpdateTipsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == dialog.leftButton) {
            FNUpdateEventMgr.getInstance().logEvent(dialog.context, FNUpdateEventMgr.EventName.UI_ACTION, CustomEventValueUtils.getEventValue(
                    CustomEventValueUtils.getElementValue("action", "tips_click_left"),
                    CustomEventValueUtils.getElementValue("text", dialog.leftButton.getText().toString())
            ));
            // Dismissal happens before the callback, so when autoDismiss is on the listener sees
            // the dialog already released, and a later show() on it will not display anything.
            if (dialog.autoDismiss) {
                dialog.dismiss();
            }
            if (dialog.listener != null) {
                dialog.listener.onBrowserDownloadBtnClick();
            }
        } else if (v == dialog.rightButton) {
            FNUpdateEventMgr.getInstance().logEvent(dialog.context, FNUpdateEventMgr.EventName.UI_ACTION, CustomEventValueUtils.getEventValue(
                    CustomEventValueUtils.getElementValue("action", "tips_click_right"),
                    CustomEventValueUtils.getElementValue("text", dialog.rightButton.getText().toString())
            ));
            if (dialog.autoDismiss) {
                dialog.dismiss();
            }

            if (dialog.listener != null) {
                // The right button maps to onCancelBtnClick; clicks on any other view do nothing.
                dialog.listener.onCancelBtnClick();
            }
        }
    }
}
