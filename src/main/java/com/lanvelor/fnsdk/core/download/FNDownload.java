package com.lanvelor.fnsdk.core.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.commonNotification.FNNotification;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One download task: fetches the params' "url" into the file "savePath" on a worker thread, going
 * on from the bytes already on disk (a Range request), held to the bandwidth limit in bytes per
 * second (0 = unlimited). Each state goes to the shared listeners on the main thread as
 * (code, state, {id, state, cursize, totalsize}): code 0 with "start", "progress", "pause",
 * "finish" or "cancel", code 1 with the error's text and state "error". While the activity is
 * stopped a notification shows the task, and its action pauses or resumes it.
 */
public class FNDownload {
    private final String id;
    private final Context context;
    private final List<SsjjFNListener> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String url;
    private String savePath;
    /**
     * The running thread, or null when paused, cancelled, finished or failed. A thread that is no
     * longer the one held here stops at its next check; this is how pause, cancel and restart stop
     * it.
     */
    private Thread worker;
    /**
     * Bytes per second; 0 or less means unlimited.
     */
    private int bandWidthLimit;
    private long windowStart;
    private long windowBytes;
    private boolean showNotification;
    private String state = "";
    private long cursize;
    /**
     * -1 while the length is unknown.
     */
    private long totalsize = -1;

    public FNDownload(String id, Context context, List<SsjjFNListener> callbacks) {
        this.id = id;
        // The application context, so a task outliving the activity doesn't hold it.
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    /**
     * Starts the task, or starts it again with these params from the bytes on disk.
     */
    public synchronized void startDownload(SsjjFNParams params) {
        // A running worker is replaced by begin, and the old thread stops at its next check.
        url = params.get("url");
        savePath = params.get("savePath");
        begin();
    }

    public synchronized void toggleDownload(SsjjFNParams params) {
        // Pausing only drops the worker; the bytes written stay, and the next begin resumes from
        // them with a Range request.
        if (worker != null) {
            worker = null;
            report(SsjjFNSDK.CODE_SUCCEED, "pause");
        } else {
            begin();
        }
    }

    public synchronized void cancelDownload(boolean isNeedCleanData) {
        // Dropped under the lock, so the thread writes nothing more before the file is deleted;
        // the "cancel" state also takes the notification away.
        worker = null;
        if (isNeedCleanData && savePath != null) {
            new File(savePath).delete();
            cursize = 0;
        }
        report(SsjjFNSDK.CODE_SUCCEED, "cancel");
    }

    public synchronized void setBandWidthLimit(int bandWidthLimit) {
        this.bandWidthLimit = bandWidthLimit;
        // Restarts the rate window, so bytes read under the old limit don't count toward the new
        // one.
        windowStart = now();
        windowBytes = 0;
    }

    public synchronized void onActivityStart() {
        showNotification = false;
        updateNotification();
    }

    public synchronized void onActivityStop(boolean showNotification) {
        this.showNotification = showNotification;
        updateNotification();
    }

    /**
     * Stops the task and takes its notification away; the data stays.
     */
    public synchronized void clearDownload() {
        worker = null;
        showNotification = false;
        updateNotification();
    }

    /**
     * Called from the notification's action: pauses a running task, resumes a stopped one.
     */
    public void handleNotificationEvent() {
        toggleDownload(null);
    }

    private static long now() {
        // Milliseconds from nanoTime, which changes of the wall clock don't move.
        return System.nanoTime() / 1000000;
    }

    private void begin() {
        // url and file are taken now, so a later startDownload with new params doesn't change this
        // thread's target.
        final String url = this.url;
        final File file = new File(savePath).getAbsoluteFile();
        Thread thread = new Thread() {
            @Override
            public void run() {
                download(this, url, file);
            }
        };
        // Set before the thread starts, so its first check finds itself.
        worker = thread;
        windowStart = now();
        windowBytes = 0;
        report(SsjjFNSDK.CODE_SUCCEED, "start");
        thread.start();
    }

    private void download(Thread me, String url, File file) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            // Bytes already on disk; a Range request asks only for the rest.
            long done = file.length();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // 200 means the whole body is coming, so the file is rewritten from the start.
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL && code != 416) {
                throw new IOException("HTTP " + code);
            }
            // 416: the file on disk already holds the whole body.
            InputStream in = code == 416 ? new ByteArrayInputStream(new byte[0]) : conn.getInputStream();
            // getContentLength is -1 when unknown, which leaves totalsize at -1.
            long length = code == 416 ? 0 : conn.getContentLength();
            file.getParentFile().mkdirs();
            synchronized (this) {
                // Paused or replaced while connecting: return before the file is opened, so it
                // stays untouched.
                if (worker != me) {
                    return;
                }
                // Appends only when resuming; done 0 truncates the file.
                out = new FileOutputStream(file, done > 0);
                cursize = done;
                // After a 206 the content length is only the rest: 400 bytes on disk plus 600 sent
                // gives 1000.
                totalsize = length < 0 ? -1 : done + length;
            }
            byte[] buf = new byte[8192];
            int n;
            // A limit below the buffer size shrinks each read to it: at 1000 B/s at most 1000
            // bytes are read at a time.
            while ((n = in.read(buf, 0, Math.min(buf.length, bandWidthLimit > 0 ? bandWidthLimit : buf.length))) != -1) {
                long wait;
                synchronized (this) {
                    if (worker != me) {
                        return;
                    }
                    // Written under the lock and only after the check, so once pause or cancel has
                    // returned no further bytes reach the file.
                    out.write(buf, 0, n);
                    cursize += n;
                    windowBytes += n;
                    // Reports only when the whole percent changes: with 1000 total, 5 to 15 bytes
                    // reports, 15 to 18 doesn't. An unknown or zero total reports every chunk and
                    // never divides.
                    if (totalsize <= 0 || (cursize - n) * 100 / totalsize != cursize * 100 / totalsize) {
                        report(SsjjFNSDK.CODE_SUCCEED, "progress");
                    }
                    // Time the window's bytes should take at the limit, minus the time gone: 5000
                    // bytes at 1000 B/s, started 3000 ms ago, waits 2000 ms.
                    wait = bandWidthLimit <= 0 ? 0 : windowStart + windowBytes * 1000 / bandWidthLimit - now();
                }
                if (wait > 0) {
                    // Sleeps outside the lock, so pause and cancel aren't held up.
                    Thread.sleep(wait);
                }
            }
            synchronized (this) {
                // Only the current worker reports; a dropped one ends without a state.
                if (worker == me) {
                    worker = null;
                    // Set to the bytes written, so an unknown length becomes known and the
                    // notification shows 100%.
                    totalsize = cursize;
                    report(SsjjFNSDK.CODE_SUCCEED, "finish");
                }
            }
        } catch (Exception e) {
            // Any failure, an interrupted sleep included, reports state "error" with the
            // exception's text as msg.
            synchronized (this) {
                if (worker == me) {
                    worker = null;
                    report(SsjjFNSDK.CODE_FAILED, e.toString());
                }
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the state to every listener on the main thread (a copy there, since the manager adds
     * to the list) and brings the notification up to date. Called holding the lock.
     */
    private void report(final int code, final String msg) {
        // On success the state is msg itself; on failure it is "error", and the exception's text
        // goes only in msg.
        state = code == SsjjFNSDK.CODE_SUCCEED ? msg : "error";
        final SsjjFNParams params = new SsjjFNParams();
        params.put("id", id);
        params.put("state", state);
        // Boxed now, so later progress can't change what this posting carries.
        params.put("cursize", cursize);
        params.put("totalsize", totalsize);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SsjjFNListener callback : new ArrayList<SsjjFNListener>(callbacks)) {
                    if (callback != null) {
                        callback.onCallback(code, msg, params);
                    }
                }
            }
        });
        updateNotification();
    }

    private void updateNotification() {
        // A cancelled task, or one whose activity is in the foreground, shows no notification.
        if (!showNotification || "cancel".equals(state)) {
            FNNotification.getInstance().cancel(context, id);
            return;
        }
        // 0 while the length is unknown; 250 of 1000 shows 25.
        int progress = totalsize > 0 ? (int) (cursize * 100 / totalsize) : 0;
        // No action once finished; otherwise the action's text depends on whether a worker is
        // running, since a tap toggles it.
        String action = "finish".equals(state) ? null : worker != null ? "暂停" : "继续";
        FNNotification.getInstance().notify(context, id, state + " " + progress + "%", progress, action);
    }
}
