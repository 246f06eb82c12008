/*
 * Checks SqliteHelper's key-value store on the Robolectric application. Writing an existing key
 * replaces its value, and a missing key reads as an empty string. Deleting returns the number of
 * rows removed.
 */
package yeer.utils;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {

    @Test
    public void storesFindsListsAndDeletesValuesByKey() {
        SqliteHelper helper = SqliteHelper.getInstance(RuntimeEnvironment.getApplication(), 1);
        helper.openWriteLink();
        String t = SqliteHelper.TABLE_NAME;
        helper.updateData("k1", "v1", "game", t, 1);
        helper.updateData("k2", "v2", "game", t, 1);
        // Rewriting k1 changes its value, and the listing afterwards puts it after k2.
        helper.updateData("k1", "v1b", "game", t, 1);
        assertEquals("v1b", helper.findDataByKey("k1", "game", t, 1));
        assertEquals("", helper.findDataByKey("none", "game", t, 1));
        assertEquals("[\"v2\",\"v1b\"]", helper.getAllData("game", t, 1).toJSONString());
        assertEquals(1, helper.deleteDataByKey("k1", "game", t, 1));
        // A second delete of the same key finds no row and returns 0.
        assertEquals(0, helper.deleteDataByKey("k1", "game", t, 1));
        assertEquals("[\"v2\"]", helper.getAllData("game", t, 1).toJSONString());
    }
}
