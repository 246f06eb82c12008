/*
 * Holds the ring's paints and the current progress, which ProgressRingView reads when it draws.
 * setProgress stores a new value and invalidates the view so that it redraws with that value.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.content.Context;
import android.graphics.Paint;

import com.lanvelor.common.fn.web.base.ui.UiHelper;

/**
 * The download bar's state and paints; ProgressRingView draws them.
 */
class FNUpdateProgress
{
    /**
     * One dp, used as the stroke width of the background ring.
     */
    float padding = UiHelper.dp2px(1);
    Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float curProgress;
    final ProgressRingView view;

    FNUpdateProgress(Context context) {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(padding);
        bgPaint.setColor(0xFFE8C38B);
        progressPaint.setColor(0xFFE8C38B);
        view = new ProgressRingView(this, context);
    }

    /**
     * A percentage from 0 to 100.
     */
    void setProgress(float progress) {
        curProgress = progress;
        view.invalidate();
    }
}
