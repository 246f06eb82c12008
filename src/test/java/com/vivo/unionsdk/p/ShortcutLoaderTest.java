/*
 * Checks that getDynamicShortcuts reports one status for each call through the callback, and that
 * only the lowest-ranked entries end up as shortcuts. Four inputs go in, in this order: text that
 * is not JSON, an empty array, one entry with no label, and five labelled entries. The statuses
 * are read once the main looper has run its queue. The shortcuts then found in the system
 * ShortcutManager are compared by id and link.
 */
package com.vivo.unionsdk.p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The shortcut loader g$u, fed by the stand-in manager. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLoaderTest {
    @Test
    public void failureEmptyOrTheFirstEntriesAfterSorting() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The list keeps the order of the callbacks, so the assertion on it also pins which input
        // produced which status.
        final List<Integer> statuses = new ArrayList<Integer>();
        DynamicShortcutsCallback cb = new DynamicShortcutsCallback() {
            @Override
            public void onDynamicShortcutsStatus(int status) {
                statuses.add(status);
            }
        };
        g manager = new g();
        manager.getDynamicShortcuts(ctx, "not json", cb, 3);
        manager.getDynamicShortcuts(ctx, "[]", cb, 3);
        manager.getDynamicShortcuts(ctx, "[{\"id\":\"x\",\"link\":\"a://x\"}]", cb, 3);
        StringBuilder data = new StringBuilder("[");
        // Ranks are written out of order (5, 2, 4, 1, 3), so s1, s2 and s3 come first only when
        // the entries are sorted by rank. With the last argument 3, the expected result is those
        // three.
        for (int rank : new int[]{5, 2, 4, 1, 3}) {
            data.append("{\"id\":\"s").append(rank).append("\",\"label\":\"L\",\"rank\":").append(rank)
                    .append(",\"link\":\"a://").append(rank).append("\"},");
        }
        // Turns the trailing comma left by the loop into the closing bracket of the array.
        data.setCharAt(data.length() - 1, ']');
        manager.getDynamicShortcuts(ctx, data.toString(), cb, 3);
        // Idling runs any callbacks that were posted to the main looper before the statuses are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected statuses are -6 for the unparsable text, -5 for the empty array, -5 for the
        // entry without a label, and 3 for the five-entry list, which matches the three shortcuts
        // kept.
        assertEquals("[-6, -5, -5, 3]", statuses.toString());
        List<String> set = new ArrayList<String>();
        for (ShortcutInfo info : ctx.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            set.add(info.getId() + " " + info.getIntent().getData());
        }
        // Sorted so the assertion does not depend on the order in which ShortcutManager returns
        // its shortcuts.
        Collections.sort(set);
        assertEquals("[s1 a://1, s2 a://2, s3 a://3]", set.toString());
    }
}
