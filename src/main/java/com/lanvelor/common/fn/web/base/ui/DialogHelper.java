package com.lanvelor.common.fn.web.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

public class DialogHelper {
    /**
     * A bare dialog for layouts built in code: no title, a clear window, closed only by its own
     * buttons.
     */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // Must come before any content is set, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clear so that only the layout's own background shows, not the default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        return dialog;
    }
}
