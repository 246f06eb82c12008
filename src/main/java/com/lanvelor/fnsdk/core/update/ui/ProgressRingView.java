/*
 * Draws a horizontal pill-shaped progress bar from the owning FNUpdateProgress's padding, paints
 * and curProgress. It draws the outline first, then a filled portion whose width is curProgress
 * percent of the view width. The fill is split into three cases by where that width falls relative
 * to the rounded ends of radius h/2. The view holds no state of its own and redraws from the
 * shared fields on each onDraw.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

class ProgressRingView extends View
{
    final FNUpdateProgress progress;

    ProgressRingView(FNUpdateProgress progress, Context context) {
        super(context);
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        //背景颜色
        canvas.drawColor(Color.WHITE);
        //画圆弧  画背景
        int w = getWidth();  //控件宽，单位是像素   以像素为单位
        int h = getHeight(); //控件高
        // The outline is a left half-circle from 90 to 270 degrees, top and bottom lines between
        // the cap centers, and a right half-circle from 270 through 0 to 90 degrees.
        RectF rectLeftArc = new RectF(progress.padding, progress.padding, h-progress.padding, h-progress.padding);
        canvas.drawArc(rectLeftArc, 90, 180, false, progress.bgPaint); //最左边的半圆弧  90  180
        canvas.drawLine(h/2.0f, progress.padding, w-h/2.0f, progress.padding, progress.bgPaint);//画线
        canvas.drawLine(h/2.0f, h-progress.padding, w-h/2.0f, h-progress.padding, progress.bgPaint);
        RectF rectRightArc = new RectF(w-h+progress.padding, progress.padding, w-progress.padding, h-progress.padding);
        canvas.drawArc(rectRightArc, 270, 180, false, progress.bgPaint); //圆弧

        //画圆弧   画进度条
        if (progress.curProgress > 0)
        {
            // Percent becomes pixels here; for example, w = 200 and curProgress 50 give needW =
            // 100, which lands in the middle case.
            float needW = w / 100f * progress.curProgress;
            if (needW < h/2.0f) //画中间左侧的弧形
            {
                float R = h/2.0f;
                float needWW = needW;
                // needEdge is the half-chord at depth needW, and the law-of-cosines expression
                // below reduces to (R - needW) / R. With R = 20 and needW = 10 that is 0.5, so
                // mArc = 60 and the arc runs from 120 to 240 degrees. The branch guard keeps needW
                // below R, so the denominator is never zero.
                double needEdge = Math.sqrt(R * R - (R - needW) * (R - needW));
                double denominator = 2 * R * (R - needWW);
                double arc = (R * R + (R - needWW) * (R - needWW) - needEdge * needEdge) / denominator;
                double mArc = Math.toDegrees(Math.acos(arc));  //角度
                RectF rectProgressArc = new RectF(progress.padding,progress.padding,h-progress.padding, h-progress.padding);
                canvas.drawArc(rectProgressArc, (float) (180-mArc), (float) (2*mArc), false, progress.progressPaint);
            }
            else if (needW >= h/2.0f && needW <= w-h/2.0f) //画到中间位置时
            {
                //先画左半圆 和 中间的矩形
                RectF rLeft = new RectF(progress.padding,progress.padding,h-progress.padding, h-progress.padding);
                canvas.drawArc(rLeft, 90, 180, false, progress.progressPaint);
                // In the middle case the fill is the full left cap plus a rectangle from the cap
                // center x = h/2 to needW.
                RectF rMid = new RectF(h/2.0f,progress.padding, needW,h-progress.padding);
                canvas.drawRect(rMid,progress.progressPaint);
            }
            else if (needW > w-h/2.0f) //画到最右圆弧处
            {
                //先画左半圆 和 中间的矩形
                RectF rLeft = new RectF(progress.padding,progress.padding,h-progress.padding, h-progress.padding);
                canvas.drawArc(rLeft, 90, 180, false, progress.progressPaint);
                RectF rMid = new RectF(h/2.0f,progress.padding, w-h/2.0f,h-progress.padding);
                canvas.drawRect(rMid,progress.progressPaint);
                //画右边的弧度
                float needWW = w-needW;
                float R = h/2.0f;
                double needEdge = Math.sqrt(R * R - (R - needWW) * (R - needWW));
                double denominator = 2 * R * (R - needWW);
                double arc = (R * R + (R - needWW) * (R - needWW) - needEdge * needEdge) / denominator;
                double mArc = Math.toDegrees(Math.acos(arc));  //角度
                RectF rightProgressRect = new RectF(w-h+progress.padding,progress.padding,w-progress.padding,h-progress.padding);
                canvas.drawArc(rightProgressRect, (float) mArc, (float) (360 - 2 * mArc), false, progress.progressPaint);
            }
        }
    }
}
