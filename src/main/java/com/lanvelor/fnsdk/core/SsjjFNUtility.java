/*
 * Static helpers for the SDK: MD5 hex digests of text and files, dp to pixel conversion, network
 * and free-storage checks, building a query URL, and a blocking HTTP request through
 * RequestDefault that answers the body or throws SsjjFNException. The methods keep no state.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import com.lanvelor.common.bgp2.flow.BgpBack;
import com.lanvelor.common.bgp2.flow.BgpParam;
import com.lanvelor.common.bgp2.flow.BgpResponse;
import com.lanvelor.common.bgp2.flow.RequestDefault;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class SsjjFNUtility {

    /**
     * Hands back the text as it is: the keys that the code keeps encoded are used as they are.
     */
    public static String dd(String text) {
        return text;
    }

    public static String md5(String text) {
        MessageDigest digest = md5Digest();
        // The text is hashed as UTF-8 bytes, and the 16-byte digest comes back as 32 lowercase hex
        // characters.
        return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The file's md5, or null when it can't be read.
     */
    public static String md5(File file) {
        MessageDigest digest = md5Digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(digest.digest());
    }

    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected; it is
            // turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints two digits even for negative bytes, e.g. (byte) -1 as "ff" and
            // 10 as "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static int dp2px(Context context, int dp) {
        // For example, 10 dp at density 2.75 is 27.5 and rounds to 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean checkNet(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A null active network means there is no connection at all.
        return info != null && info.isConnected();
    }

    public static boolean checkNet2(Context context) {
        return checkNet(context);
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The network's name (WIFI, MOBILE...), or "none".
     */
    public static String getNM(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    public static long getAvailableInternalMemorySize(Context context) {
        // Free bytes on the filesystem that holds the app's files directory.
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
    }

    public static String toUrl(String base, SsjjFNParameters params) {
        StringBuilder sb = new StringBuilder(base);
        char sep = base.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                sb.append(sep).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * Sends the request on this thread and answers the body; any answer but HTTP 200 throws.
     */
    public static String openUrl(Context context, String url, String method, SsjjFNParameters params) throws SsjjFNException {
        BgpParam param = new BgpParam();
        param.url = url;
        param.method = method;
        param.params = params;
        // The one-element arrays let the anonymous callback hand its results out; they are read
        // after doRequest returns, so the callback must have run on this thread by then.
        final BgpResponse[] answer = new BgpResponse[1];
        final int[] result = new int[1];
        new RequestDefault().doRequest(url, param, new BgpBack() {
            @Override
            public void onBack(int code, String msg, BgpResponse res) {
                result[0] = code;
                answer[0] = res;
            }
        });
        // Result code 1 is success; any other code throws with the response's message and HTTP
        // status.
        if (result[0] != 1) {
            throw new SsjjFNException("request failed: " + answer[0].msg, answer[0].httpCode);
        }
        return answer[0].data;
    }
}
