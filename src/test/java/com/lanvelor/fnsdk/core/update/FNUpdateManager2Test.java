/*
 * Tests FNUpdateManager2 under Robolectric against a MockWebServer. The server answers /update
 * with the volatile info body, or 500 while info is null, and /apk with a seeded random 64 KB
 * package. Package bodies are throttled to 4096 bytes per 50 ms, so a download can be paused or
 * cancelled part way. Each test sets info, calls checkUpdate or getUpdateInfo, then polls the main
 * looper with until() and finds dialog widgets by their visible text through view() and find().
 * Listener answers collect in answers and each package request's Range header collects in ranges,
 * so tests can assert what was resumed. restart() stands in for an app restart and runs in setUp
 * before any check.
 */
package com.lanvelor.fnsdk.core.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.FNApkExDatTool;
import com.lanvelor.fnsdk.core.FNApkExDatToolV2;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.customevent.FNCustomEventMgr;
import com.lanvelor.fnsdk.core.update.task.CheckDownloadApkSuccessTask;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FNUpdateManager2Test {
    /**
     * Shared by every test; started in setUp, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because the listener may add from worker threads while until() reads on the
     * test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Holds "null" for a request without a Range header, because "" + null concatenates the word.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Records each answer as "code msg", e.g. "0 notes" when an update is found.
     */
    private final SsjjFNListener listener = (code, msg, params) -> answers.add(code + " " + msg);
    /**
     * Volatile because the server thread reads it.
     */
    private volatile String info;
    private volatile int infoAsks;
    /**
     * Filled in setUp from Random(7), so every run serves the same bytes and md5(apk) is stable.
     */
    private byte[] apk = new byte[65536];
    private Activity act;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Every update-info request is counted, including failed ones, so a test can tell
                // how often the manager asked.
                if (r.getPath().startsWith("/update")) {
                    infoAsks++;
                    return info == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(info);
                }
                if (!r.getPath().startsWith("/apk")) {
                    return new MockResponse();
                }
                String range = r.getHeader("Range");
                ranges.add("" + range);
                // Strips every non-digit, so "bytes=1234-" becomes offset 1234; only the
                // open-ended "bytes=N-" form parses this way.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A ranged request gets 206 with the tail from that offset, and a plain request
                // gets 200 with all 65536 bytes.
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(apk, from, apk.length - from)).throttleBody(4096, 50, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .setHeadersDelay(r.getMethod().equals("HEAD") ? 300 : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        // Points the SDK's update and log endpoints at the local server before any manager is
        // created.
        SsjjFNLang.URL_UPDATE = server.url("/update").toString();
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        restart();
        FNCustomEventMgr.getInstance().init(act);
        // Reports 2^20 blocks total, free and available for the files directory, so internal
        // storage never looks full.
        ShadowStatFs.registerStats(act.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        new Random(7).nextBytes(apk);
    }

    /** A new activity and update manager, as the app has after a restart. */
    private void restart() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the static singleton, so the next getInstance builds a manager with no in-memory
        // download state.
        Field instance = FNUpdateManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the update-info JSON with size 65536, matching apk.length; more is appended as is and
     * must begin with a comma.
     */
    private String item(String version, String md5, String more) {
        return "{\"version\":\"" + version + "\",\"url\":\"" + server.url("/apk") + "\",\"md5\":\"" + md5
                + "\",\"size\":65536,\"desc\":\"notes\"" + more + "}";
    }

    private static String md5(byte[] data) throws Exception {
        // Formats the digest as 32 lowercase hex digits, zero-padded, so leading zero bytes are
        // kept.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private void check() {
        FNUpdateManager2.getInstance().checkUpdate(act, true, listener);
    }

    /** Runs the main looper until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 400 times with 25 ms sleeps, about 10 seconds, and idles the main looper
        // each time so posted UI work runs.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the failure message shows the answers collected so far.
        assertTrue(answers.toString(), condition.getAsBoolean());
    }

    /** The visible text of the latest showing dialog that starts with the label. */
    private TextView view(String label) {
        // Scans from the newest dialog back and skips hidden ones, so a dismissed dialog's widgets
        // are never matched.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView v = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), label) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static TextView find(View v, String label) {
        // A view that is not VISIBLE is skipped with its whole subtree, so a hidden button counts
        // as absent.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches on a prefix, so "立即更新" finds "立即更新 (约64KB)".
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void noUpdateAndServerFaults() throws Exception {
        // Both version strings end in two answers, a code 1 "no update" and then a code 1 with an
        // empty message.
        for (String version : new String[]{"2.2.2", "2.2"}) {
            info = item(version, "", "");
            check();
            until(() -> answers.size() == 2);
            assertEquals("[1 no update, 1 ]", answers.toString());
            answers.clear();
        }
        // An empty body and an HTML page are each reported as code 11, and the message names the
        // kind of body.
        for (String body : new String[]{"", "<!DOCTYPE html><html></html>"}) {
            info = body;
            FNUpdateManager2.getInstance().getUpdateInfo(act, listener);
            until(() -> answers.size() == 1);
            assertTrue(answers.get(0), answers.remove(0).startsWith("11 更新接口错误，返回" + (body.isEmpty() ? "空" : "html")));
        }
        assertTrue(answers.toString(), answers.isEmpty());
        // With info null the first request gets 500; info is only set after that request arrives.
        info = null;
        infoAsks = 0;
        FNUpdateManager2.getInstance().getUpdateInfo(act, listener);
        until(() -> infoAsks == 1);
        info = item("2.2", "", "");
        until(() -> answers.size() == 1);
        assertEquals("1 ", answers.get(0));
        // The answer arrives after exactly two requests, so one failed request is followed by one
        // more ask.
        assertEquals(2, infoAsks);
    }

    @Test
    public void updateDownloadsPausesContinuesAndInstalls() throws Exception {
        info = item("2.10", md5(apk), "");
        check();
        until(() -> view("立即更新") != null);
        assertEquals("[0 notes]", answers.toString());
        assertTrue(view("发现新版本 v2.10") != null && view("notes") != null);
        // The label is derived from size 65536: 65536 / 1024 = 64, shown as "约64KB".
        assertEquals("立即更新 (约64KB)", view("立即更新").getText().toString());
        view("立即更新").performClick();
        until(() -> view("剩余时间：") != null);
        // Remaining time uses hh:mm:ss with two digits each, and speed ends in "/s".
        assertTrue(view("剩余时间：").getText().toString().matches("剩余时间：\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(view("速度：").getText().toString().endsWith("/s"));
        // A check while the download runs gives "5 start normal update" as the third answer
        // instead of a second offer.
        check();
        until(() -> answers.size() == 3);
        assertEquals("5 start normal update", answers.get(2));
        view("暂停").performClick();
        // Partial data is kept under cacheDir/fn_update as game_<version>.apk.tmp.
        File temp = new File(act.getCacheDir(), "fn_update/game_2.10.apk.tmp");
        // Waits 200 ms for a write in flight to land, then checks that the file stays the same
        // size for 300 ms more.
        Thread.sleep(200);
        long paused = temp.length();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, temp.length());
        // The pause came part way through, so the file is neither empty nor complete.
        assertTrue(paused > 0 && paused < apk.length);

        // The app restarts: a higher offer is a normal update, the paused one's dialog continues it.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        restart();
        // After restart a newer version, 2.11, is offered as a fresh update even though a paused
        // 2.10 file exists.
        info = item("2.11", md5(apk), "");
        check();
        until(() -> view("发现新版本 v2.11") != null);
        assertEquals("立即更新 (约64KB)", view("立即更新").getText().toString());
        // Offering 2.10 again finds its paused file and shows a continue button instead of
        // update-now.
        info = item("2.10", md5(apk), "");
        check();
        until(() -> view("继续下载") != null);
        view("继续下载").performClick();
        until(() -> view("立即安装") != null);
        // The first request had no Range header and the resumed one starts at exactly the paused
        // length.
        assertEquals("[null, bytes=" + paused + "-]", ranges.toString());
        // The install button counts down from 5; 2 seconds later it reads 3 and no installer has
        // been started.
        assertEquals("立即安装(5)", view("立即安装").getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("立即安装(3)", view("立即安装").getText().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        // Four more seconds pass the end of the countdown, which starts the installer by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The package is handed over as a FileProvider content URI for fn_update/game_2.10.apk,
        // with read permission granted.
        assertEquals("content://org.egret.launcher.king4399.fn.fileprovider/fn_update/game_2.10.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(md5(apk), md5(Files.readAllBytes(new File(act.getCacheDir(), "fn_update/game_2.10.apk").toPath())));

        // A kept record of the finished package brings the prompt back; tapped, it installs once.
        FNDownloadItem finished = new FNDownloadItem(act, info);
        finished.save(true);
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        check();
        until(() -> view("立即安装") != null);
        view("立即安装").performClick();
        // A tap installs the same URI, and the 6 seconds that follow start no second install from
        // the countdown.
        assertEquals(install.getData(), shadowOf(act).getNextStartedActivity().getData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(act).getNextStartedActivity());
        // That record doesn't hide a newer offer, and the installer opens outside an activity too.
        info = item("2.11", md5(apk), "");
        check();
        until(() -> view("发现新版本 v2.11") != null);
        // From an application context the installer intent must carry FLAG_ACTIVITY_NEW_TASK.
        UpdateUtil.insApp(act.getApplicationContext(), finished.getNewApk());
        assertTrue((shadowOf(act.getApplication()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void md5MismatchShowsFailTipsAndRetries() throws Exception {
        // An empty md5 and a wrong md5 both end at the retry button after the full download.
        for (String md5 : new String[]{"", "0123456789abcdef0123456789abcdef"}) {
            ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
            // Cleared each round, so after the loop ranges holds only the last round's request.
            ranges.clear();
            info = item("2.10", md5, "");
            check();
            until(() -> view("立即更新") != null);
            view("立即更新").performClick();
            until(() -> view("重新下载") != null);
        }
        assertTrue(view("更新失败") != null && view("文件错误，请您尝试重新下载更新") != null);
        view("重新下载").performClick();
        // Retrying starts again from byte 0 (both entries "null"), so the file that failed the md5
        // check is not resumed.
        until(() -> ranges.size() == 2);
        assertEquals("[null, null]", ranges.toString());
    }

    @Test
    public void cancelKefuBrowserAndLowStorage() throws Exception {
        // showKf adds a customer-service button to the offer.
        info = item("2.10", md5(apk), ",\"showKf\":true");
        check();
        until(() -> view("跳过") != null);
        view("跳过").performClick();
        // Skip answers code 7 after the code 0 offer and closes the dialog.
        assertEquals("[0 notes, 7 click_exit]", answers.toString());
        assertNull(view("立即更新"));
        check();
        until(() -> view("联系客服") != null);
        view("联系客服").performClick();
        // Index 3 because the second check added another "0 notes" at index 2.
        assertEquals("8 enter_kefu", answers.get(3));
        // Browser download opens the package URL with ACTION_VIEW.
        view("浏览器下载").performClick();
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + server.url("/apk"), browser.getAction() + " " + browser.getData());
        // Mounted external storage with permissions and only 10 blocks, so the download target is
        // external and too small.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 10, 10);
        view("立即更新").performClick();
        // The low-storage prompt shows the 64KB size and has no continue button.
        assertTrue(view("您手机的SD卡容量不足。当前更新包的大小是64KB") != null && view("继续下载") == null);
        view("稍后下载").performClick();
        assertNull(view("立即更新"));
        // Neither choice sent a package request.
        assertTrue(ranges.isEmpty());
        // Closed before its size query answers, the dialog takes no size label.
        info = item("2.10", md5(apk), "").replace("65536", "0");
        check();
        until(() -> view("×") != null);
        view("×").performClick();
        until(() -> ranges.size() == 1);
        // Waits longer than the 300 ms header delay, so the size answer arrives after the dialog
        // has closed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view("立即更新"));
    }

    /** A small zip; with v2, an APK Signing Block holding a v2 signature pair before its central directory. */
    private static byte[] apk(boolean v2) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[500]);
        }
        byte[] z = zip.toByteArray();
        if (!v2) {
            return z;
        }
        ByteBuffer b = ByteBuffer.wrap(z).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment the end record is the last 22 bytes, and its central directory
        // offset sits 6 bytes from the end.
        int cd = b.getInt(z.length - 6);
        // The central directory moves back by the 52 bytes inserted before it.
        b.putInt(z.length - 6, cd + 52);
        ByteBuffer block = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: block size 44 (the 52 bytes less this first 8-byte field), a 12-byte pair
        // holding ID 0x7109871a (v2 signature scheme) and an 8-byte value, the size repeated, then
        // the 16-byte magic.
        block.putLong(44).putLong(12).putInt(0x7109871a).putLong(7).putLong(44).put("APK Sig Block 42".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(z, 0, cd);
        out.write(block.array());
        out.write(z, cd, z.length - cd);
        return out.toByteArray();
    }

    /** Runs the check task with channel cover over a new APK: "v2-signed channel" of the result, or the failure. */
    private String cover(byte[] newApk) throws Exception {
        // coverChannel asks the check task to carry the installed package's channel into the new
        // one, and md5 matches newApk so only the channel step can fail.
        FNDownloadItem item = new FNDownloadItem(act, "{\"version\":\"3\",\"coverChannel\":true,\"md5\":\"" + md5(newApk) + "\"}");
        // The task reads the download from the final path plus ".tmp", as the download writes it.
        File temp = new File(item.getNewApk() + ".tmp");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), newApk);
        // Cleared so the single result lands at index 0.
        answers.clear();
        new CheckDownloadApkSuccessTask(act, new FNUpdateModel(), item, temp.getPath(), new CheckDownloadApkSuccessTask.CheckApkTaskListener() {
            @Override
            public void onSuccess(String path, long costTime) {
                // Reports whether the result is still v2-signed and which channel data it now
                // holds.
                answers.add(FNApkExDatToolV2.isV2Sign(path) + " " + FNApkExDatTool.getApkExDat(path).data);
            }

            @Override
            public void onCheckFail(String path, long costTime, String errorMsg) {
                answers.add(errorMsg);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        until(() -> answers.size() == 1);
        return answers.get(0);
    }

    @Test
    public void channelCoverWritesInstalledChannelIntoNewApk() throws Exception {
        File src = new File(act.getCacheDir(), "installed.apk");
        // The installed package the channel is read from is whatever sourceDir names.
        act.getApplicationInfo().sourceDir = src.getPath();
        Files.write(src.toPath(), apk(true));
        // With no channel in the installed package, the copy stays v2 and carries none.
        assertEquals("true null", cover(apk(true)));
        FNApkExDatToolV2.writeApkExDatChannelV2Sign(src, "ch_a");
        assertEquals("true ch_a", cover(apk(true)));
        // A channel written in v2 form still reaches a package without a signing block.
        assertEquals("false ch_a", cover(apk(false)));
        Files.write(src.toPath(), apk(false));
        // Writes a channel in the FNApkExDat form into an unsigned installed package.
        FNApkExDatTool.writeFNApkExDat(src, "ch_b");
        assertEquals("false ch_b", cover(apk(false)));
        assertEquals("true ch_b", cover(apk(true)));
        // 100 zero bytes are not a zip, and the check fails with the safety message.
        assertEquals("下载文件处理失败，为了您的安全，请您重新下载", cover(new byte[100]));
    }
}
