/*
 * Shows an update offer in a dialog whose buttons and download bar follow the current mode.
 * Callers set forces, texts and the listener through the chained setters, call show, then push
 * progress, speed and remaining time while a download runs. Clicks on close, update, skip and
 * bottom go through UpdateClickListener to the ClickActions below, which set the cancel flags and
 * forward to the FNUpdateDialogListener. Every forward skips a null listener. The two cancel flags
 * and the once-only dismiss guard are the state callers read after the dialog goes.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvelor.common.fn.web.base.ui.DialogHelper;
import com.lanvelor.common.fn.web.base.ui.UiHelper;

/**
 * The update dialog, built in code like FNUpdateTipsDialog: version, notes, size, the download bar
 * with speed and time left, and the buttons for each mode (see setMode). UpdateClickListener
 * handles the close, update, skip and bottom buttons; the customer-service and browser links call
 * the FNUpdateDialogListener directly.
 */
public class FNUpdateDialog
{
    private Dialog dialog;
    private TextView titleView;
    private TextView contentView;
    private TextView storageTipsView;
    private LinearLayout progressLay;
    private FNUpdateProgress progress;
    private TextView progressText;
    private TextView speedText;
    private TextView remainText;
    /**
     * The buttons, updateInfo and mode are package-private so that UpdateClickListener, which gets
     * this dialog, can tell which view was clicked and in which mode.
     */
    TextView closeBtn;
    TextView updateBtn;
    TextView skipBtn;
    TextView bottomBtn;
    private TextView kefuBtn;
    private TextView browserBtn;
    String updateInfo;
    /**
     * Starts at 1, the update prompt. setForces applies the stored mode again, so the skip button
     * follows a later change of forces.
     */
    int mode = 1;
    /**
     * Stays 0, a normal update, until setForces is called.
     */
    private int forces;
    private boolean cancelBtnPressed;
    private boolean clickCancelBtn;
    /**
     * Guards dismiss so that the listener hears onUpdateDialogDismiss only once.
     */
    private boolean dismissed;
    private FNUpdateDialogListener fnListener;

    /**
     * The calls UpdateClickListener makes, carried out through the FNUpdateDialogListener.
     */
    interface ClickActions
    {
        void onClose();
        void onStartDownload(String updateInfo);
        void onCancelUpdate();
        void onPause();
        void onContinueDownload();
    }

    /**
     * This is the dialog's own ClickActions, separate from the external fnListener. Start and
     * continue both send onDownloadEvent, and the updateInfo argument is not passed on.
     */
    final ClickActions listener = new ClickActions()
    {
        @Override
        public void onClose() {
            // The flag is set before dismiss, so onUpdateDialogDismiss already sees
            // isCancelBtnPressed as true. Close also sends onCancelDownloadEvent, which skip does
            // not.
            cancelBtnPressed = true;
            if (fnListener != null) {
                fnListener.onCancelDownloadEvent();
            }
            dismiss();
        }

        @Override
        public void onStartDownload(String updateInfo) {
            if (fnListener != null) {
                fnListener.onDownloadEvent();
            }
        }

        @Override
        public void onCancelUpdate() {
            // Skip sets both flags, so callers can tell it apart from close.
            cancelBtnPressed = true;
            clickCancelBtn = true;
            dismiss();
        }

        @Override
        public void onPause() {
            if (fnListener != null) {
                fnListener.onPauseEvent();
            }
        }

        @Override
        public void onContinueDownload() {
            if (fnListener != null) {
                fnListener.onDownloadEvent();
            }
        }
    };

    public FNUpdateDialog(Activity activity)
    {
        dialog = DialogHelper.createDialog(activity);
        dialog.setOnDismissListener(new DismissLogListener(this));
        // One instance is shared by the four buttons wired below.
        View.OnClickListener clickListener = new UpdateClickListener(this);

        LinearLayout layMain = new LinearLayout(activity);
        layMain.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp2px(15);
        layMain.setPadding(pad, pad, pad, pad);
        layMain.setMinimumWidth(UiHelper.dp2px(300));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(UiHelper.dp2px(9));
        layMain.setBackgroundDrawable(drawable);
        dialog.setContentView(layMain);

        LinearLayout layTitle = new LinearLayout(activity);
        layMain.addView(layTitle);
        titleView = addText(layTitle, "发现新版本", 19, 0xff404040);
        // Weight 1 lets the title take the free width, which pushes the close mark to the right
        // end.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        closeBtn = addText(layTitle, "×", 19, 0xff999999);

        ScrollView scrollView = new ScrollView(activity);
        // The height is fixed at 100dp, so long notes scroll inside it instead of growing the
        // dialog.
        layMain.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dp2px(100)));
        contentView = new TextView(activity);
        contentView.setTextColor(0xff646566);
        scrollView.addView(contentView);
        storageTipsView = addText(layMain, "", 12, 0xffe04040);
        // Stays hidden until updateStorageTips fills and shows it.
        storageTipsView.setVisibility(View.GONE);

        progressLay = new LinearLayout(activity);
        progressLay.setOrientation(LinearLayout.VERTICAL);
        layMain.addView(progressLay);
        progress = new FNUpdateProgress(activity);
        progressLay.addView(progress.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dp2px(16)));
        progressText = addText(progressLay, "", 12, 0xff646566);
        speedText = addText(progressLay, "", 12, 0xff646566);
        remainText = addText(progressLay, "", 12, 0xff646566);

        updateBtn = addButton(layMain, "立即更新");
        skipBtn = addButton(layMain, "跳过");
        bottomBtn = addButton(layMain, "暂停");
        kefuBtn = addText(layMain, "联系客服", 12, 0xffd9a454);
        browserBtn = addText(layMain, "浏览器下载", 12, 0xffd9a454);
        // Only these four go through UpdateClickListener. The customer-service and browser links
        // get their own handlers below.
        for (TextView btn : new TextView[]{closeBtn, updateBtn, skipBtn, bottomBtn}) {
            btn.setOnClickListener(clickListener);
        }
        kefuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fnListener != null) {
                    fnListener.onKeFuEvent();
                }
            }
        });
        browserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fnListener != null) {
                    fnListener.onBrowserDownloadEvent();
                }
            }
        });
        // Mode 1 with forces 0 shows the update and skip buttons and hides the progress area.
        setMode(1);
    }

    private TextView addText(LinearLayout parent, String text, int dp, int color)
    {
        TextView tv = new TextView(parent.getContext());
        tv.setText(text);
        // dp2px already gives pixels, so the size is set in PX units to avoid scaling it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.dp2px(dp));
        tv.setTextColor(color);
        parent.addView(tv);
        return tv;
    }

    private TextView addButton(LinearLayout parent, String text)
    {
        TextView tv = addText(parent, text, 14, Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, UiHelper.dp2px(8), 0, UiHelper.dp2px(8));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xFFE8C38B);
        normal.setCornerRadius(UiHelper.dp2px(3));
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFFD9A454);
        pressed.setCornerRadius(UiHelper.dp2px(3));
        // The button is light gold at rest and turns darker while pressed.
        tv.setBackgroundDrawable(UiHelper.createSelector(normal, pressed));
        return tv;
    }

    /**
     * A forced update (level above 0) can be neither skipped nor closed.
     */
    public FNUpdateDialog setForces(int forces)
    {
        this.forces = forces;
        // Example: forces 2 in mode 1 hides close and skip and leaves only the update button, so
        // the dialog can't be left that way.
        closeBtn.setVisibility(forces > 0 ? View.GONE : View.VISIBLE);
        setMode(mode);
        return this;
    }

    public FNUpdateDialog setTitle(String title)
    {
        titleView.setText(title);
        return this;
    }

    public FNUpdateDialog setUpdateContent(String content)
    {
        updateInfo = content;
        contentView.setText(content);
        return this;
    }

    public FNUpdateDialog setKeFuVisible(boolean visible)
    {
        kefuBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public FNUpdateDialog setFNUpdateDialogListener(FNUpdateDialogListener listener)
    {
        this.fnListener = listener;
        return this;
    }

    public FNUpdateDialog show()
    {
        dialog.show();
        // The listener is told only after the dialog is on screen.
        if (fnListener != null) {
            fnListener.onUpdateDialogShow();
        }
        return this;
    }

    /**
     * Tells the listener at once, not through the dialog's dismiss message; a second call does
     * nothing.
     */
    public void dismiss()
    {
        if (dismissed) {
            return;
        }
        // The flag is set first, so any later call, even one made while dismissing, returns at
        // once.
        dismissed = true;
        dialog.dismiss();
        if (fnListener != null) {
            fnListener.onUpdateDialogDismiss();
        }
    }

    /**
     * True once the dialog was closed by the close or the skip button.
     */
    public boolean isCancelBtnPressed()
    {
        return cancelBtnPressed;
    }

    /**
     * True once the skip button was pressed.
     */
    public boolean hasClickCancelBtn()
    {
        return clickCancelBtn;
    }

    public void setProgressText(String text)
    {
        progressText.setText(text);
    }

    public void setSpeed(String speed)
    {
        // Callers pass only the value, and the label is added here.
        speedText.setText("速度：" + speed);
    }

    public void setRemainTime(String time)
    {
        remainText.setText("剩余时间：" + time);
    }

    public void setUpdateSizeText(String text)
    {
        // Replaces the update button's own text, so the size text is what the button shows.
        updateBtn.setText(text);
    }

    /**
     * A percentage from 0 to 100.
     */
    public void setProgress(float value)
    {
        // The value goes straight to FNUpdateProgress.
        progress.setProgress(value);
    }

    /**
     * 0 downloading (UpdateClickListener's 6 is the same), 1 update prompt, 2 paused (continue),
     * 3 install, 4 retry. The prompt and retry offer the update button, the prompt of a normal
     * update the skip button too; downloading offers pause, paused offers continue.
     */
    public void setMode(int mode)
    {
        // Example: setMode(6) stores 0, so the progress area shows and the bottom button reads
        // pause. Mode 3 hides update, skip and bottom, and leaves only the progress area.
        this.mode = mode == 6 ? 0 : mode;
        updateBtn.setVisibility(this.mode == 1 || this.mode == 4 ? View.VISIBLE : View.GONE);
        skipBtn.setVisibility(this.mode == 1 && forces <= 0 ? View.VISIBLE : View.GONE);
        // Every mode but the prompt shows the progress area.
        progressLay.setVisibility(this.mode == 1 ? View.GONE : View.VISIBLE);
        bottomBtn.setVisibility(this.mode == 0 || this.mode == 2 ? View.VISIBLE : View.GONE);
        // The text is set even when the button is hidden, so it is already right when mode 0 or 2
        // shows it.
        bottomBtn.setText(this.mode == 2 ? "继续下载" : "暂停");
    }

    public void updateStorageTips(String sizeText)
    {
        // The size text is placed inside the warning. The warning stays visible, since nothing
        // here hides it again.
        storageTipsView.setText("手机存储空间不足，更新包约" + sizeText + "，请清理后再安装。");
        storageTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * These are the events the dialog raises. Show and dismiss come from show() and dismiss(), and
     * the rest come from button clicks.
     */
    public interface FNUpdateDialogListener
    {
        void onUpdateDialogShow();
        void onUpdateDialogDismiss();
        void onKeFuEvent();
        void onDownloadEvent();
        void onBrowserDownloadEvent();
        void onCancelDownloadEvent();
        void onPauseEvent();
    }
}
