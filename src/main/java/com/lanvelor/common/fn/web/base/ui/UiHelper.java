/*
 * Converts dp to pixels with the system display density, and builds drawables that show a pressed
 * look.
 */
package com.lanvelor.common.fn.web.base.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class UiHelper {
    public static int dp2px(int dp) {
        // The result is rounded: at density 2.75, 3 dp is 8.25, so 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Drawable createSelector(Drawable normal, Drawable pressed) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, and StateListDrawable takes the first match, so
        // this entry must come after the pressed one.
        selector.addState(new int[]{}, normal);
        return selector;
    }
}
