/*
 * Tests three helpers: copying an asset folder tree into app storage, a first-launch check that
 * answers true only on its first query, and the name lookup for assistant function ids with its
 * fallback for unknown ids.
 */
package org.egret.launcher.king4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

    @Test
    public void copiesAssetFolderRecursively() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The asset folder game is expected to hold a.txt and sub/b.txt; reading the second file
        // proves that subfolders are copied as well.
        File to = new File(context.getFilesDir(), "game");
        AssetsHelper.copyAssets(context, "game", to.getPath());
        assertEquals("first asset\n", new String(Files.readAllBytes(new File(to, "a.txt").toPath()), "UTF-8"));
        assertEquals("second asset\n", new String(Files.readAllBytes(new File(to, "sub/b.txt").toPath()), "UTF-8"));

        File nothing = new File(context.getFilesDir(), "none");
        // An empty asset path copies nothing, and the target folder must not even be created.
        AssetsHelper.copyAssets(context, "", nothing.getPath());
        assertFalse(nothing.exists());
    }

    @Test
    public void firstCreateIsTrueOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test runs in a fresh Robolectric application, so the first query sees a first
        // launch and a second query in the same app must return false.
        assertTrue(AssetsHelper.checkIsFirstCreate(context));
        assertFalse(AssetsHelper.checkIsFirstCreate(context));
    }

    @Test
    public void namesAssistantFunctions() {
        assertEquals("论坛", SpecialApi4399.AssiFunc.getNameById(SpecialApi4399.AssiFunc.WEB_BBS));
        // 42 is not a known function id, so the fallback name is expected.
        assertEquals("新东西?", SpecialApi4399.AssiFunc.getNameById(42));
    }
}
