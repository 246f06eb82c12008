/*
 * Tests the legacy SsjjFNUpdateManagerImpl through checkUpdInfo and checkUpdateInfo000 against a
 * MockWebServer. /ver and /update answer with the volatile info body, or 500 while it is null, and
 * /apk with a seeded random 64 KB package throttled to 4096 bytes per 50 ms. The listener is a
 * dynamic Proxy that records each callback's name and first argument in calls, so every interface
 * method is captured without writing an implementation. Alert dialogs are found by exact title and
 * answered by button in click(), with until() pumping the main looper. FNUpdateManager2's
 * singleton and FileProvider's static root cache are both reset, so each test resolves paths from
 * its own activity.
 */
package com.lanvelor.fnsdk.core.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.customevent.FNCustomEventMgr;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class SsjjFNUpdateManagerImplTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Any listener method becomes "name arg0", or just the name when it takes no arguments.
     */
    private final SsjjFNUpdateListener listener = (SsjjFNUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[]{SsjjFNUpdateListener.class}, (p, m, a) -> calls.add(m.getName() + (a == null ? "" : " " + a[0])));
    private final byte[] apk = new byte[65536];
    private volatile String info;
    private Activity act;
    private SsjjFNUpdateManagerImpl impl;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().startsWith("/apk")) {
                    return new MockResponse().setBody(new Buffer().write(apk)).throttleBody(4096, 50, TimeUnit.MILLISECONDS);
                }
                if (!r.getPath().startsWith("/ver") && !r.getPath().startsWith("/update")) {
                    return new MockResponse();
                }
                // Both the legacy /ver path and the /update path share the same info body.
                return info == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(info);
            }
        });
        server.start();
        SsjjFNLang.URL_UPDATE = server.url("/update").toString();
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        FNCustomEventMgr.getInstance().init(act);
        // Clears the FNUpdateManager2 singleton before each test.
        Field instance = FNUpdateManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        forgetProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seeded, so the expected package bytes are the same on every run.
        new Random(3).nextBytes(apk);
        impl = new SsjjFNUpdateManagerImpl();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        forgetProviderRoots();
    }

    /** FileProvider keeps the first test's folders in a static cache; each test has its own. */
    private static void forgetProviderRoots() throws Exception {
        // Reads the private static cache field by reflection and empties it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Legacy version info: a newer version, forced or not, whose package is at "apk" beside it. */
    private static String ver(String version, int force) {
        // Non-forced when force is 0; the entries valued g.apk and g.tmp give the finished and
        // partial file names that tests look for under cacheDir/fn_update.
        return "{\"version\":\"" + version + "\",\"isForce\":" + force + ",\"ZG93bmxvYWRfZm9yX3VwZGF0ZQ==\":\"apk\","
                + "\"bmFtZV9hcGs=\":\"g.apk\",\"bmFtZV90ZW1wYXBr\":\"g.tmp\"}";
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.toString(), condition.getAsBoolean());
    }

    /** Runs the legacy check and answers the showing dialog, which has the title, with the button. */
    private void legacy(String title, int button) throws InterruptedException {
        impl.checkUpdateInfo000(act, server.url("/ver").toString(), "", listener);
        click(title, button);
    }

    private void click(String title, int button) throws InterruptedException {
        // Waits for a showing dialog whose title equals the text exactly, so a stale dialog with
        // another title is not clicked.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles after the click so the button's posted work has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void checkUpd(Context context, int answers) throws InterruptedException {
        impl.checkUpdInfo(context, null, null, listener);
        // Waits for the running total of callbacks, not for this call's own count.
        until(() -> calls.size() == answers);
    }

    @Test
    public void checkUpdInfoReportsEachOutcome() throws Exception {
        info = "{\"version\":\"2.2.2\",\"url\":\"" + server.url("/apk") + "\"}";
        // Version 2.2.2 brings two onNoUpdate callbacks, which is why the first wait is for 2.
        checkUpd(act, 2);
        info = "";
        // An empty body gives onCheckFailed with "checkupdate failed".
        checkUpd(act, 3);
        info = "{\"version\":\"2.10\",\"url\":\"" + server.url("/apk") + "\",\"size\":9,\"desc\":\"notes\"}";
        checkUpd(act, 4);
        // The same newer info checked with an application context ends in onException with a cast
        // failure instead of onUpdateFound.
        checkUpd(act.getApplicationContext(), 5);
        assertEquals("[onNoUpdate, onNoUpdate, onCheckFailed checkupdate failed, onUpdateFound notes]", calls.subList(0, 4).toString());
        assertTrue(calls.get(4), calls.get(4).startsWith("onException ") && calls.get(4).contains("cannot be cast"));
    }

    @Test
    public void normalUpdateDownloadsAndInstallsOrIsCanceled() throws Exception {
        info = ver("2.10", 0);
        // The negative button on a normal offer ends with onCancelNormalUpdate and starts no
        // download.
        legacy("发现新版本: 2.10", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[onCancelNormalUpdate]", calls.toString());
        File temp = new File(act.getCacheDir(), "fn_update/g.tmp");
        legacy("发现新版本: 2.10", AlertDialog.BUTTON_POSITIVE);
        until(() -> temp.length() > 0);
        // The download's progress dialog is titled "版本更新"; its negative button cancels.
        click("版本更新", AlertDialog.BUTTON_NEGATIVE);
        // Waits 300 ms for writes in flight, then confirms the partial file stops growing and
        // nothing was installed.
        Thread.sleep(300);
        long canceled = temp.length();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canceled < apk.length && temp.length() == canceled);
        assertNull(shadowOf(act).getNextStartedActivity());
        legacy("发现新版本: 2.10", AlertDialog.BUTTON_POSITIVE);
        // The third offer, accepted, runs through to an install intent.
        until(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals("[onCancelNormalUpdate, onNormalUpdateLoading, onCancelNormalUpdate, onNormalUpdateLoading]", calls.toString());
        // Once g.apk is complete, each new check shows a "下载完成" dialog whose positive button
        // installs the same file again, so every pass finds a fresh install intent.
        for (int i = 0; i < 2; i++) {
            Intent install = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://org.egret.launcher.king4399.fn.fileprovider/fn_update/g.apk", install.getData().toString());
            assertArrayEquals(apk, Files.readAllBytes(new File(act.getCacheDir(), "fn_update/g.apk").toPath()));
            legacy("下载完成", AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void forceUpdateOffersUpdateOrExit() throws Exception {
        info = ver("2.10", 1);
        legacy("发现新版本: 2.10", AlertDialog.BUTTON_POSITIVE);
        // Cancelling a forced download returns to the offer dialog instead of closing it.
        click("版本更新", AlertDialog.BUTTON_NEGATIVE);
        // Declining the forced offer reports onCancelForceUpdate and finishes the activity.
        click("发现新版本: 2.10", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[onForceUpdateLoading, onCancelForceUpdate]", calls.toString());
        assertTrue(act.isFinishing());
    }

    @Test
    public void noUpdateFailuresNoSdCardAndNoNetwork() throws Exception {
        for (String body : new String[]{ver("2.2.2", 0), ver("2.2.1.9", 1), ver("", 0), null}) {
            info = body;
            int before = calls.size();
            impl.checkUpdateInfo000(act, server.url("/ver").toString(), "", listener);
            until(() -> calls.size() > before);
        }
        // With storage removed, accepting an offer shows a toast and calls onNotSDCard.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        info = ver("2.2.3", 0);
        legacy("发现新版本: 2.2.3", AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpdateConfig.MSG_NOT_FOUND_SDCARD, ShadowToast.getTextOfLatestToast());
        // With no active network the check shows a toast at once and adds no callback, as the
        // final list shows.
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        impl.checkUpdateInfo000(act, server.url("/ver").toString(), "", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateConfig.MSG_NO_NET, ShadowToast.getTextOfLatestToast());
        assertEquals("[onNoUpdate, onNoUpdate, onCheckFailed version info not read, onCheckFailed version info not read, onNotSDCard]",
                calls.toString());
    }
}
