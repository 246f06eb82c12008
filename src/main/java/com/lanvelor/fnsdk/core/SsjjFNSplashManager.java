/*
 * Lays a full-screen view with the app's label in white on black over the activity's content, and
 * removes it after SHOW_MS, 1.5 seconds, through a delayed post on the view itself.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A plain splash: the app's name on one solid colour over the whole screen, for a moment.
 */
public class SsjjFNSplashManager {
    private static final long SHOW_MS = 1500;

    public static void showSplash(Activity activity) {
        final TextView view = new TextView(activity);
        view.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        // Clickable so that touches during the splash are taken by it and do not reach the views
        // beneath.
        view.setClickable(true);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }, SHOW_MS);
    }
}
