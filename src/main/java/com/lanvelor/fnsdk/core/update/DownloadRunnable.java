/*
 * Runs the package download for SsjjFNUpdateManagerImpl on the thread that executes it. run resets
 * the cancel flag and the byte count, opens impl.downloadUrl, and streams the body into
 * tempFilePath in 8 KB chunks. It updates impl's counters and posts PROGRESS, DOWNLOADED or
 * DOWNLOAD_FAIL to impl.handler, which reads those same fields. Cancelling works only through
 * impl.canceled.
 */
package com.lanvelor.fnsdk.core.update;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the legacy update's package to tempFilePath, reporting progress, until it is done or
 * canceled; a finished download goes to installApk on the main thread.
 */
class DownloadRunnable implements Runnable {
    private final SsjjFNUpdateManagerImpl impl;

    DownloadRunnable(SsjjFNUpdateManagerImpl impl) {
        this.impl = impl;
    }

    @Override
    public void run() {
        // Cleared first, so a cancel from an earlier run does not stop this one.
        impl.canceled = false;
        impl.downloadedBytes = 0;
        File temp = new File(SsjjFNUpdateManagerImpl.tempFilePath);
        HttpURLConnection conn = null;
        try {
            temp.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(impl.downloadUrl).openConnection();
            // A non-200 answer is turned into an IOException, so it goes down the same failure
            // path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length; progress messages are then skipped.
            impl.totalBytes = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect after the current
                // chunk, and the partial file stays on disk.
                while (!impl.canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    impl.downloadedBytes += n;
                    if (impl.totalBytes > 0) {
                        // For example, 4096 of 16384 bytes gives 409600 / 16384 = 25.
                        impl.progressValue = (int) (impl.downloadedBytes * 100 / impl.totalBytes);
                        impl.handler.sendEmptyMessage(UpdateHandler.PROGRESS);
                    }
                }
            } finally {
                // Both streams are closed even when a write or read throws.
                out.close();
                in.close();
            }
            // A canceled run posts nothing.
            if (!impl.canceled) {
                impl.handler.sendEmptyMessage(UpdateHandler.DOWNLOADED);
            }
        } catch (IOException e) {
            LogUtil.e("update download err: " + e);
            // The handler takes the failure from here; there is no retry.
            impl.handler.sendEmptyMessage(UpdateHandler.DOWNLOAD_FAIL);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
