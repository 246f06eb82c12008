/*
 * Tests drive FNDownloadManager through SsjjFNSDK.invoke and the download notification: start,
 * pause and resume, cancel, bandwidth limits and bad input. A mock server serves one random
 * 40000-byte body, honours "bytes=N-" Range headers with 206 responses and records each range, and
 * can slow the body down so a download is still running when the test acts. Every state callback
 * is stored as "code msg id", and await pumps the main looper until a given state shows up, then
 * hands back and clears what was heard. setUp registers the state callback before any download
 * starts.
 */
package com.lanvelor.fnsdk.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FNDownloadManagerTest {
    /**
     * The seed of 7 gives the same bytes in every setUp, so files written in one run compare equal
     * to BODY.
     */
    private static final byte[] BODY = new byte[40000];
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds to it on server threads while the test reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> states = new ArrayList<String>();
    private Activity activity;

    private final SsjjFNListener listener = new SsjjFNListener() {
        @Override
        public void onCallback(int code, String msg, SsjjFNParams params) {
            states.add(code + " " + msg + " " + params.get("id"));
        }
    };

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(BODY);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/none")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                ranges.add(range);
                // A Range header of "bytes=12000-" gives 12000 from the characters between
                // "bytes=" and the trailing '-', and the body is sent from that offset.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(BODY, from, BODY.length - from));
                // /slow sends 2000 bytes per 100 ms, so the whole body takes about 2 seconds,
                // which leaves time to pause or cancel partway.
                return request.getPath().equals("/slow") ? response.throttleBody(2000, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        invoke("setCallbackDownloadState");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private File start(String id, String path) {
        File file = new File(activity.getFilesDir(), id);
        invoke("startDownload", "id", id, "url", server.url(path).toString(), "savePath", file.getPath());
        return file;
    }

    private void invoke(String func, String... keyValues) {
        // No pairs means null params, which lets badInputAnswersCodeOne reach the empty-params
        // answer.
        SsjjFNParams params = keyValues.length == 0 ? null : new SsjjFNParams();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        SsjjFNSDK.getInstance().invoke(activity, func, params, listener);
    }

    /** Runs the main looper until the listener has heard the state; hands back and forgets what it heard. */
    private List<String> await(String state) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds.
        for (int i = 0; i < 400 && !states.contains(state); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(states.toString(), states.contains(state));
        // The copy is returned and the list cleared, so the next await only sees states that
        // arrive after this one.
        List<String> heard = new ArrayList<String>(states);
        states.clear();
        return heard;
    }

    private void tapNotificationAction(String id) throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the PendingIntent of the first action on the notification tagged with the task id
        // and numbered 0.
        shadowOf(manager).getNotification(id, 0).actions[0].actionIntent.send();
    }

    @Test
    public void startThroughSdkInvokeReportsProgressThenFinish() throws Exception {
        File file = start("a", "/f");
        List<String> heard = await("0 finish a");
        // The state just before finish is a progress report.
        assertEquals("0 progress a", heard.get(heard.size() - 2));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Released, the manager takes new listeners and tasks.
        FNDownloadManager.getInstance().release();
        invoke("setCallbackDownloadState");
        start("a", "/f");
        await("0 finish a");
    }

    @Test
    public void toggleAndNotificationActionPauseAndResumeFromDisk() throws Exception {
        File file = start("b", "/slow");
        await("0 progress b");
        invoke("toggleDownload", "id", "b");
        await("0 pause b");
        long paused = file.length();
        // The pause lands partway, with some bytes on disk but fewer than the whole body.
        assertTrue(paused > 0 && paused < BODY.length);
        invoke("toggleDownload", "id", "b");
        await("0 progress b");
        // The resume asks for a range that starts at the length already on disk, so the download
        // continues instead of starting over.
        assertEquals("bytes=" + paused + "-", ranges.get(1));

        // onStop comes before the taps, and the notification's action then pauses and resumes the
        // task.
        FNDownloadManager.getInstance().onStop();
        tapNotificationAction("b");
        await("0 pause b");
        tapNotificationAction("b");
        await("0 finish b");
        // Three requests in all: the first download and the two resumes.
        assertEquals(3, ranges.size());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelDeletesDataOnlyWhenAsked() throws Exception {
        File file = start("c", "/slow");
        await("0 progress c");
        invoke("cancelDownload", "id", "c");
        await("0 cancel c");
        // A plain cancel keeps the partial file on disk.
        assertTrue(file.length() > 0);
        // With isNeedCleanData set to true, a cancel also deletes the file.
        invoke("cancelDownload", "id", "c", "isNeedCleanData", "true");
        await("0 cancel c");
        assertFalse(file.exists());
    }

    @Test
    public void bandWidthLimitHoldsTheRateAndZeroIsUnlimited() throws Exception {
        start("d", "/none");
        // A 404 answer ends the task with code 1 and the HTTP status in its message.
        await("1 java.io.IOException: HTTP 404 d");
        // A limit of 0 is answered as "no limit" with code 0; the limit of 20000 that follows is
        // accepted.
        invoke("setBandWidthLimit", "id", "d", "bandWidthLimit", "0");
        invoke("setBandWidthLimit", "id", "d", "bandWidthLimit", "20000");
        assertEquals(Arrays.asList("0 下载速度限制需要为大于0的整数，当前不限速 ", "0 限速成功 "), states);
        long began = System.nanoTime();
        start("d", "/f");
        await("0 finish d");
        // 40000 bytes at 20000 bytes per second take at least 2 seconds.
        assertTrue(System.nanoTime() - began >= TimeUnit.SECONDS.toNanos(2));
    }

    @Test
    public void badInputAnswersCodeOne() {
        // Four bad calls (no params, an empty id, and two ids with no task) each answer code 1,
        // synchronously, in the order they were made.
        invoke("startDownload");
        invoke("toggleDownload", "id", "");
        invoke("cancelDownload", "id", "zz");
        invoke("setBandWidthLimit", "id", "zz");
        assertEquals(Arrays.asList("1 SsjjFNParams为空 ", "1 任务id为空 ", "1 未创建id为 zz 的任务 zz",
                "1 未创建id为 zz 的任务 zz"), states);
    }
}
