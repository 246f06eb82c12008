/*
 * Fetches the legacy update info on its own thread. run reads url with GET and no parameters
 * through SsjjFNUtility.openUrl, parses the answer as a JSON object, and copies every key into a
 * Bundle of strings for callback.onResult. callback.onFinish runs afterwards whether or not that
 * succeeded.
 */
package com.lanvelor.fnsdk.core.update;

import android.os.Bundle;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Fetches the legacy version info (one JSON object of strings) and hands its values to the
 * callback; onFinish follows in any case.
 */
class DownloadThread extends Thread {
    private final SsjjFNUpdateManagerImpl impl;
    private final String url;
    private final SsjjFNUpdateManagerImpl.UpdateCallback callback;

    DownloadThread(SsjjFNUpdateManagerImpl impl, String url, SsjjFNUpdateManagerImpl.UpdateCallback callback) {
        this.impl = impl;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            JSONObject info = new JSONObject(SsjjFNUtility.openUrl(impl.context, url, "GET", new SsjjFNParameters()));
            Bundle bundle = new Bundle();
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives the text of any value; for example, {"ver":3} is stored as "3".
                bundle.putString(key, info.optString(key));
            }
            // Skipped when the fetch or the parse throws; the error is only logged.
            callback.onResult(bundle);
        } catch (Exception e) {
            LogUtil.e("update info err: " + e);
        }
        // Always called, after onResult when there is one, on this thread.
        callback.onFinish();
    }
}
