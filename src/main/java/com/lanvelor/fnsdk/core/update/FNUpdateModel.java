/*
 * Runs at most one download at a time. startDownload stops the current Download, makes the item
 * the one under way and starts a new thread, while pauseDownload only flags the running Download
 * so that its loop ends. Each Download reports on the main thread with codes from UpdateConstants.
 * startDownload, pauseDownload and a Download's final clearing of underWay share the model's
 * monitor.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads over HTTP on its own thread into the item's temp file; a paused download goes on with
 * a Range request from the bytes on disk.
 */
public class FNUpdateModel extends AbsUpdateModel {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Download running;

    @Override
    public synchronized void startDownload(Context context, FNDownloadItem item, SsjjFNListener listener) {
        pauseDownload();
        items.clear();
        items.add(item);
        running = new Download(item, listener);
        underWay = item;
        new Thread(running).start();
    }

    @Override
    public synchronized void pauseDownload() {
        if (running != null) {
            // The thread sees this after its next read and posts CODE_DOWNLOAD_CANCEL. Setting
            // running to null makes that thread leave underWay alone in its finally block.
            running.stopped = true;
            running = null;
            underWay = null;
        }
    }

    /**
     * Asks the server for the package's length, answered as {dlItemSize}.
     */
    public void getDownloadSize(Context context, final String url, final SsjjFNListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // A HEAD request returns only the headers. getContentLengthLong gives -1 when
                    // no length is sent, and that -1 is passed on unchanged.
                    conn.setRequestMethod("HEAD");
                    final long size = conn.getContentLengthLong();
                    conn.disconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SsjjFNParams params = new SsjjFNParams();
                            params.putObj("dlItemSize", size);
                            listener.onCallback(UpdateConstants.CODE_DOWNLOAD_SIZE_SUCCESS, "size " + size, params);
                        }
                    });
                } catch (IOException e) {
                    LogUtil.e("download size failed: " + e);
                }
            }
        }).start();
    }

    class Download implements Runnable {
        final FNDownloadItem item;
        final SsjjFNListener listener;
        /**
         * pauseDownload writes this on another thread, while the loop and the posted runnables
         * read it, hence volatile.
         */
        volatile boolean stopped;

        Download(FNDownloadItem item, SsjjFNListener listener) {
            this.item = item;
            this.listener = listener;
        }

        /**
         * Progress is dropped once the download has stopped, so a pause is not undone by a late
         * tick.
         */
        void post(final int code, final String msg, final SsjjFNParams params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // For example, a pause lands while a 42% tick is still queued. Because stopped
                    // is already true when the tick runs, it is dropped, but the CANCEL that
                    // follows still gets through.
                    if (!(stopped && code == UpdateConstants.CODE_DOWNLOAD_PROGRESS)) {
                        listener.onCallback(code, msg, params);
                    }
                }
            });
        }

        @Override
        public void run() {
            File temp = item.getTempFile();
            // This is read before save(true). getHadDownloadedSize counts the temp file only when
            // the stored record has this offer's key, so bytes left by another offer count as 0.
            long done = item.getHadDownloadedSize();
            item.save(true);
            HttpURLConnection conn = null;
            try {
                temp.getParentFile().mkdirs();
                conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
                // With 1000 bytes on disk, this asks for bytes=1000-.
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 means the whole file is coming. Counting restarts at 0, and the stream
                // below overwrites the temp file instead of appending to it.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                }
                long length = conn.getContentLengthLong();
                // A 206 length covers only the rest, so 1000 on disk plus 9000 sent gives 10000.
                // An unknown length gives -1, and the percent then stays 0.
                long total = length < 0 ? -1 : done + length;
                long lastPercent = -1;
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(temp, done > 0);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // This is checked after a read returns, so a pause takes effect when the
                        // next chunk arrives, and that chunk is not written. The record stays
                        // saved, so a later start can resume.
                        if (stopped) {
                            post(UpdateConstants.CODE_DOWNLOAD_CANCEL, "paused", new SsjjFNParams());
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long percent = total > 0 ? done * 100 / total : 0;
                        // A tick is posted only when the whole percent changes, not after every 8
                        // KB chunk.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            SsjjFNParams params = new SsjjFNParams();
                            params.putObj("progress", percent);
                            params.putObj("cursize", done);
                            params.putObj("totalsize", total);
                            post(UpdateConstants.CODE_DOWNLOAD_PROGRESS, "", params);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                SsjjFNParams params = new SsjjFNParams();
                params.put("tempfile", temp.getPath());
                post(UpdateConstants.CODE_DOWNLOAD_SUCCESS, "", params);
            } catch (IOException e) {
                LogUtil.e("update download failed: " + e);
                post(UpdateConstants.CODE_DOWNLOAD_FAIL, "下载失败，请检查网络后重试", new SsjjFNParams());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                synchronized (FNUpdateModel.this) {
                    // underWay is cleared only if no pause or newer start has replaced this
                    // download, so an old thread that finishes late cannot wipe a newer item.
                    if (running == this && underWay == item) {
                        underWay = null;
                    }
                }
            }
        }
    }
}
