/*
 * Turns the sensor angle into a requested screen orientation for the stored activity. Portrait and
 * reverse portrait are applied at once, and only when protraitEnable is set. The two landscape
 * directions share one counter and change only after it passes maxCountToRotate; the counter
 * resets only after a landscape rotation is applied. The Context-and-rate constructor leaves
 * appcontext null, so that instance ignores every reading.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;

/**
 * android 旋转事件监听,
 * 根据重力方向设定屏幕方向
 */
class MyOrientoinListener extends OrientationEventListener {

    Activity appcontext;
    public boolean protraitEnable = false;  //标示是否支持竖屏
    public  boolean enabled = true;
    /**
     * With the default of 5, the sixth counted reading rotates, because countAndCheck tests
     * counter > maxCountToRotate.
     */
    public int maxCountToRotate = 5;
    private int counter = 0;;

    public MyOrientoinListener(Activity activity) {
        super(activity);
        appcontext = activity;
    }

    public MyOrientoinListener(Context context, int rate) {
        super(context, rate);

    }

    private void onchange() {
        counter = 0;
    }

    private boolean countAndCheck() {
        counter++;
        Log.d("egret " ,"orention counter="+counter);
        return counter > maxCountToRotate;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // enabled turns all handling off without unregistering the listener.
        if(!enabled) return;
        if (appcontext == null) {
            return;
        }

        Log.d("egret " ,"orention"+orientation);
        int currentRot = appcontext.getRequestedOrientation();
        // The boundary angles 45, 135, 225 and 315 match no range and are ignored, as is -1, which
        // the listener reports when the device lies flat.
        if ((orientation >= 0 && orientation < 45) || orientation > 315) {
            if (currentRot != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != 9 && protraitEnable)
            {
                Log.d("egret " ,"设置竖屏");
                //竖屏
                appcontext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


            }
        } else if (orientation > 225 && orientation < 315) {
            // countAndCheck runs only when the requested orientation differs, because &&
            // short-circuits. Readings that already match do not raise the counter.
            if (currentRot != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && countAndCheck()) {
                Log.d("egret " ,"设置横屏");

                //横屏
                appcontext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                onchange();
            }
        } else if (orientation > 45 && orientation < 135) {
            if (currentRot != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && countAndCheck()) {
                Log.d("egret " ,"反向横屏");

                appcontext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                onchange();

            }

        }else if (orientation > 135 && orientation < 225)
        {
            if ( protraitEnable &&  currentRot != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            {
                Log.d("egret " ,"反向竖屏");

                appcontext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            }
        }
    }


}
