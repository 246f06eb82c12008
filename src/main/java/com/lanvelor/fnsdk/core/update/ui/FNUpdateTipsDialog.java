/*
 * Builds and runs a two-button confirmation dialog for the update flow entirely in code. The
 * constructor creates the window, then lays out a rounded white card holding a title, scrollable
 * content and a button row. Fluent setters replace the texts, the auto-dismiss flag and the
 * listener. Clicks on either button go through one shared TipsClickListener, which reads the
 * package-private button, listener, autoDismiss and context fields. show() logs a UI_ACTION event
 * carrying the content text, and dismiss() releases the dialog so the instance cannot be displayed
 * again.
 */
package com.lanvelor.fnsdk.core.update.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvelor.common.fn.web.base.ui.DialogHelper;
import com.lanvelor.common.fn.web.base.ui.UiHelper;
import com.lanvelor.fnsdk.core.customevent.CustomEventValueUtils;
import com.lanvelor.fnsdk.core.update.FNUpdateEventMgr;

/**
 * 一个用作提示用的对话框，标题、内容、两个按钮都可以设置
 */
public class FNUpdateTipsDialog
{
    private Dialog dialog;
    private TextView titleView;
    TextView contentView;
    TextView leftButton;
    TextView rightButton;
    FNUpdateTipsDialogListener listener;
    /**
     * When true, a button click dismisses the dialog before the listener is called;
     * TipsClickListener reads this flag.
     */
    boolean autoDismiss = true;
    /**
     * Kept for event logging in show() and in TipsClickListener.
     */
    Context context;


    /**
     * initDialog must run before buildLayout, because buildLayout calls setContentView and
     * getWindow on the dialog that initDialog creates.
     */
    public FNUpdateTipsDialog(Context context)
    {
        this.context = context;
        initDialog(context);
        buildLayout(context);
    }

    private void initDialog(Context activity)
    {
        dialog = DialogHelper.createDialog(activity);
        dialog.setOnDismissListener(new TipsDismissListener(this));
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.dimAmount = 0.3f; // 背景阴影浓度

        // layoutInDisplayCutoutMode exists only from API 28 (P); on older devices the window keeps
        // its default cutout handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // A wrap-content window lets the fixed 256 x 173 dp card decide the dialog's size.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * buildLayout attaches it to both buttons.
     */
    private View.OnClickListener clickListener = new TipsClickListener(this);

    private void buildLayout(Context context)
    {
        FrameLayout layFrame = new FrameLayout(context);
        dialog.setContentView(layFrame);
        // Lays out the decor view's content as if the status bar were hidden, so the centered card
        // is placed against the full window.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //主布局
        RelativeLayout layMain = new RelativeLayout(context);
        // The MATCH_PARENT and WRAP_CONTENT passed here are overwritten just below by the fixed
        // 256 x 173 dp size; gravity CENTER centers the card in the frame.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        frameParams.width = UiHelper.dp2px(256);
        frameParams.height = UiHelper.dp2px(173);
        //设置布局水平居中
        layMain.setLayoutParams(frameParams);
        layMain.setGravity(Gravity.CENTER_HORIZONTAL);

        // Two identical stops give a flat white fill; the drawable mainly supplies the 9 dp
        // rounded corners.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        drawable.setCornerRadius(UiHelper.dp2px(9));
        layMain.setBackgroundDrawable(drawable);
        layFrame.addView(layMain);

        //顶部标题文字
        TextView tvTitle = new TextView(context);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitle.height = UiHelper.dp2px(25);
        lpTitle.topMargin = UiHelper.dp2px(21);
        lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The content ScrollView's BELOW rule refers to this id, so changing it here means
        // changing it there too.
        tvTitle.setId(0x5510001);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiHelper.dp2px(19));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextColor(0xff404040);
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText("温馨提示");

        layMain.addView(tvTitle, lpTitle);
        this.titleView = tvTitle;


        //主要内容文字scrollView
        ScrollView scrollView = new ScrollView(context);
        TextView tvContent = new TextView(context);
        scrollView.addView(tvContent);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = UiHelper.dp2px(14);
        scrollParams.bottomMargin = UiHelper.dp2px(14);
        scrollParams.leftMargin = UiHelper.dp2px(15);
        scrollParams.rightMargin = UiHelper.dp2px(15);
        // BELOW the title and ABOVE the button row (0x5510003) make the ScrollView fill the space
        // between them. Long content then scrolls inside the fixed card height instead of pushing
        // the buttons out.
        scrollParams.addRule(RelativeLayout.BELOW, 0x5510001);
        scrollParams.addRule(RelativeLayout.ABOVE, 0x5510003);

        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiHelper.dp2px(12));
        tvContent.setTextColor(0xff646566);
        // The default text warns about mobile data use outside Wi-Fi; setContent replaces it.
        tvContent.setText("您当前处于非wifi环境下，继续下载将会产生手机流量，确定继续？");
        layMain.addView(scrollView, scrollParams);
        this.contentView = tvContent;

        //底部按钮布局
        LinearLayout layBtn = new LinearLayout(context);
        // This id must match the ABOVE rule set on the ScrollView.
        layBtn.setId(0x5510003);
        // The row fills the card width minus 15 dp margins on each side, is fixed at 34 dp high
        // and is pinned 21 dp above the bottom.
        RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lpBtn.height = UiHelper.dp2px(34);
        lpBtn.leftMargin = UiHelper.dp2px(15);
        lpBtn.rightMargin = UiHelper.dp2px(15);
        lpBtn.bottomMargin = UiHelper.dp2px(21);
        lpBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        layMain.addView(layBtn, lpBtn);


        //左按钮--暂停下载
        int[] btnGrid = new int[]{0xFFE8C38B, 0xFFE8C38B};
        TextView tvLeft = new TextView(context);
        tvLeft.setText("暂停");
        tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiHelper.dp2px(14));
        tvLeft.setTextColor(Color.WHITE);
        tvLeft.setGravity(Gravity.CENTER);
        GradientDrawable leftNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btnGrid);
        leftNormal.setCornerRadius(UiHelper.dp2px(3));
        GradientDrawable leftPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFD9A454, 0xFFD9A454});
        leftPressed.setCornerRadius(UiHelper.dp2px(3));
        tvLeft.setBackgroundDrawable(UiHelper.createSelector(leftNormal, leftPressed));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 on both buttons splits the row equally; if the right button is
        // GONE, the left one takes the whole row.
        leftParams.width = 0;
        leftParams.weight = 1;
        tvLeft.setLayoutParams(leftParams);
        layBtn.addView(tvLeft);
        leftButton = tvLeft;
        tvLeft.setOnClickListener(clickListener);


        //右按钮—继续下载
        TextView tvRight = new TextView(context);
        tvRight.setText("继续");
        tvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiHelper.dp2px(14));
        tvRight.setTextColor(Color.WHITE);
        tvRight.setGravity(Gravity.CENTER);
        GradientDrawable rightNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,btnGrid);
        rightNormal.setCornerRadius(UiHelper.dp2px(3));
        GradientDrawable rightPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFD9A454, 0xFFD9A454});
        rightPressed.setCornerRadius(UiHelper.dp2px(3));
        tvRight.setBackgroundDrawable(UiHelper.createSelector(rightNormal, rightPressed));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.width = 0;
        rightParams.weight = 1;
        // The 15 dp gap sits on the right button, so it disappears together with that button when
        // it is hidden.
        rightParams.leftMargin = UiHelper.dp2px(15);
        tvRight.setLayoutParams(rightParams);
        layBtn.addView(tvRight);
        rightButton = tvRight;
        tvRight.setOnClickListener(clickListener);
    }


    /**
     * Setters return this so calls can be chained, e.g. new
     * FNUpdateTipsDialog(ctx).setTitle(t).setContent(c).show().
     */
    public FNUpdateTipsDialog setTitle(String title)
    {
        if (titleView != null) {
            titleView.setText(title);
        }
        return this;
    }

    public FNUpdateTipsDialog setContent(String content)
    {
        if (contentView != null) {
            contentView.setText(content);
        }
        return this;
    }

    public FNUpdateTipsDialog setLeftClickText(String btnText)
    {
        if (leftButton != null) {
            leftButton.setText(btnText);
        }
        return this;
    }

    public FNUpdateTipsDialog setRightClickText(String btnText)
    {
        if (rightButton != null) {
            rightButton.setText(btnText);
        }
        return this;
    }

    /**
     * 是否自动隐藏对话框
     */

    public FNUpdateTipsDialog setAutoDismiss(boolean autoDismiss)
    {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * This method only hides: passing false leaves the current visibility as it is, so a hidden
     * right button is not restored.
     */
    public FNUpdateTipsDialog hideRightBtn(boolean hide)
    {
        if (hide && rightButton != null) {
            rightButton.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * The listener is read at click time, so it can be set or replaced after show().
     */
    public FNUpdateTipsDialog setTipsDialogListener(FNUpdateTipsDialogListener listener)
    {
        this.listener = listener;
        return this;
    }

    public FNUpdateTipsDialog show()
    {
        // contentView is set in the constructor, so this read does not depend on the dialog still
        // existing; the event is logged on every call, even after dismiss() has released the
        // dialog.
        String contentStr = contentView.getText().toString();
        FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.UI_ACTION, CustomEventValueUtils.getEventValue(
                CustomEventValueUtils.getElementValue("action", "tips_show"),
                CustomEventValueUtils.getElementValue("content", contentStr)
        ));
        // After dismiss() the dialog is null, so show() logs the event but displays nothing.
        if (dialog != null) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing()
    {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Nulling the dialog makes dismissal one-shot: later calls, including the auto-dismiss from
     * TipsClickListener, do nothing, and isShowing() then returns false.
     */
    public void dismiss()
    {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * TipsClickListener calls these: the left button triggers onBrowserDownloadBtnClick and the
     * right button triggers onCancelBtnClick, each after auto-dismiss if it is enabled.
     */
    public interface FNUpdateTipsDialogListener
    {
        void onBrowserDownloadBtnClick();
        void onCancelBtnClick();
    }
}
