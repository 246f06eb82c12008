/*
 * Sends one blocking HTTP request on the calling thread. toQuery encodes the params into the URL
 * or into the POST body, and read collects the reply body. back is called once, after the
 * connection has been closed.
 */
package com.lanvelor.common.bgp2.flow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP(S) through HttpURLConnection: GET with the params as query, POST with them as a form, and
 * the given headers. Code 1 for HTTP 200, else -1; the body is res.data.
 */
public class RequestDefault implements IBgpRequest {
    /**
     * Applies to connecting and to each read on its own, so a slow reply can take longer than 10 s
     * in total.
     */
    private static final int TIMEOUT_MS = 10000;

    @Override
    public void doRequest(String url, BgpParam p, BgpBack back) {
        BgpResponse res = new BgpResponse();
        HttpURLConnection conn = null;
        try {
            boolean post = "POST".equalsIgnoreCase(p.method);
            String query = toQuery(p.params);
            if (!post && query.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(post ? "POST" : "GET");
            for (Map.Entry<String, String> header : p.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // try-with-resources closes the stream, so the form is fully sent before
                // getResponseCode.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            res.httpCode = conn.getResponseCode();
            res.msg = conn.getResponseMessage();
            // Replies of 400 and up come from the error stream, which may be null. read turns that
            // into "".
            res.data = read(res.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (Exception e) {
            // When no answer came, httpCode stays 0, so the code is -1 and data stays null.
            res.exception = e;
            res.msg = e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Only exactly 200 counts as success. A 204 or a 3xx also gives -1.
        back.onBack(res.httpCode == HttpURLConnection.HTTP_OK ? 1 : -1, res.msg, res);
    }

    private static String toQuery(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Always decodes as UTF-8, whatever charset the reply declares.
            return out.toString("UTF-8");
        }
    }
}
