/*
 * Tests walk BgpClient's host fallback levels against MockWebServer instances bound to 127.0.0.1.
 * Each test seeds host info or a cached host entry, sends a request through send(), and then
 * checks the callback result, what each mock server received and the log posts read back by
 * logs(). send() blocks on a latch until the client's callback fires, so the checks run only after
 * the client has finished. setUp points BgpClientProxy.LOG_URL at a fresh log server, and tearDown
 * restores every static the tests overwrite and shuts down each server that start() registered.
 */
package com.lanvelor.common.bgp2.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Each level of the host fallback, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BgpClientTest {
    /**
     * Every server started through start() lands here, so tearDown can shut all of them down,
     * including those made inside a test.
     */
    private final List<MockWebServer> servers = new ArrayList<>();
    /**
     * Original static values, captured before setUp or a test changes them; tearDown writes them
     * back so a later test does not post to a server that is already shut down.
     */
    private final String logUrl = BgpClientProxy.LOG_URL;
    private final String dnsUrl = BgpAdapterImpl.HTTPDNS_URL;
    private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Context ctx;
    private BgpClient client;
    private MockWebServer log;

    /**
     * Holds the three callback values; they are written on the client's thread and read only after
     * latch.await returns, which orders the writes before the reads.
     */
    private static class Result {
        int code;
        String msg;
        BgpResponse res;
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        client = new BgpClient(ctx, true);
        log = server();
        // The log server has no queued responses, so each log post gets a fail-fast 404, but it is
        // still recorded for logs() to read.
        BgpClientProxy.LOG_URL = "http://" + host(log) + "/log";
    }

    @After
    public void tearDown() throws Exception {
        BgpClientProxy.LOG_URL = logUrl;
        BgpAdapterImpl.HTTPDNS_URL = dnsUrl;
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        for (MockWebServer s : servers) {
            s.shutdown();
        }
    }

    private MockWebServer server(MockResponse... responses) throws Exception {
        return start(new MockWebServer(), responses);
    }

    /** An empty queue answers 404 at once. */
    private MockWebServer start(MockWebServer s, MockResponse... responses) throws Exception {
        // Fail-fast makes an empty queue answer 404 at once instead of holding the request open,
        // so an unplanned extra request cannot hang a test.
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(true);
        s.setDispatcher(dispatcher);
        for (MockResponse r : responses) {
            s.enqueue(r);
        }
        s.start(InetAddress.getByName("127.0.0.1"), 0);
        servers.add(s);
        return s;
    }

    private static String host(MockWebServer s) {
        return "127.0.0.1:" + s.getPort();
    }

    /** A loopback port that nothing listens on: requests there are refused. */
    private static String deadHost() throws Exception {
        // The socket is closed when the try block ends, so the port it reserved has no listener
        // and connections to it are refused at once.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static MockResponse body(String body) {
        return new MockResponse().setBody(body);
    }

    private void hostInfo(String mainHost, String bgpHost, String... routers) {
        HostInfo info = new HostInfo();
        info.mainHost = mainHost;
        info.bgpHost = bgpHost;
        info.routerUrls = Arrays.asList(routers);
        client.saveHostInfo(info);
    }

    private Result send(String url) throws Exception {
        BgpParam param = new BgpParam();
        param.url = url;
        return send(param);
    }

    private Result send(BgpParam param) throws Exception {
        Result r = new Result();
        CountDownLatch latch = new CountDownLatch(1);
        // The latch reaches zero only when this callback has stored the code, message and
        // response.
        client.sendRequest(param, (code, msg, res) -> {
            r.code = code;
            r.msg = msg;
            r.res = res;
            latch.countDown();
        }, new RequestDefault());
        // Fails the test when no callback arrives within 10 seconds.
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS));
        return r;
    }

    /** Takes n log posts (form fields), keyed by their code. */
    private Map<String, Map<String, String>> logs(int n) throws Exception {
        Map<String, Map<String, String>> byCode = new HashMap<>();
        for (int i = 0; i < n; i++) {
            RecordedRequest req = log.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", req.getMethod());
            Map<String, String> form = new HashMap<>();
            // Decodes a URL-encoded form; the limit of 2 on split keeps any '=' inside a value.
            // Posts that share a code overwrite each other in byCode, so logs(5) can give fewer
            // than five keys.
            for (String pair : req.getBody().readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            byCode.put(form.get("code"), form);
        }
        return byCode;
    }

    @Test
    public void l0SuccessThenTheCachedValidHostReplacesTheOriginal() throws Exception {
        // The first queued body answers the direct request and the second answers the request the
        // cached host redirects.
        MockWebServer s = server(body("direct"), body("via cache"));
        Result r = send("http://" + host(s) + "/api?x=1");
        assertEquals(1, r.code);
        assertEquals("direct", r.res.data);

        // A host cached by an earlier run: its entry is loaded from storage on first use.
        String main = deadHost();
        BgpAdapterImpl adapter = new BgpAdapterImpl(ctx, true);
        // The entry maps the dead main host to the live server, with cacheTime set to now in
        // seconds and a duration of 600, so it is still valid when the next send runs.
        adapter.saveToLocal(main, adapter.mapToJsonStr(Map.of("mainHost", main, "validHost", host(s),
                "cacheTime", adapter.getCurTimeS() + "", "duration", "600")));
        r = send("http://" + main + "/api");
        assertEquals(1, r.code);
        assertEquals("via cache", r.res.data);
        assertEquals("http://" + host(s) + "/api", r.res.requestUrl);
        // Neither request failed, so nothing was posted to the log server.
        assertEquals(0, log.getRequestCount());
    }

    @Test
    public void l0FailureIsLoggedThenBgpHostSucceedsAndIsCached() throws Exception {
        MockWebServer bgp = server(body("via bgp"));
        String main = deadHost();
        // No router URLs are given, so only the BGP host stands behind the dead main host.
        hostInfo(main, host(bgp));
        Result r = send("http://" + main + "/api");
        assertEquals(1, r.code);
        assertEquals("via bgp", r.res.data);
        // Only the host of the URL is swapped; the path /api stays.
        assertEquals("http://" + host(bgp) + "/api", r.res.requestUrl);

        // Two posts are expected: 1113 for the failed direct level and 1122 for the BGP level that
        // succeeded, tied together by the same trace_id.
        Map<String, Map<String, String>> logs = logs(2);
        Map<String, String> l0 = logs.get("1113");
        assertEquals("0", l0.get("uid"));
        assertEquals("0", l0.get("server_id"));
        assertEquals("android", l0.get("os"));
        JSONObject err = new JSONObject(l0.get("code_msg"));
        assertEquals("AppErr_L0_api_res", err.getString("msg"));
        assertEquals("-1", err.getString("code"));
        assertEquals("http://" + main + "/api", err.getString("url"));
        assertEquals(main, err.getString("main_domain"));
        assertEquals("1113", err.getString("exception_code"));
        JSONObject l1 = new JSONObject(logs.get("1122").get("code_msg"));
        assertEquals("AppSucc_L1_api_res", l1.getString("r_msg"));
        assertEquals("200", l1.getString("r_code"));
        assertEquals(host(bgp), l1.getString("r_domain"));
        assertEquals(err.getString("trace_id"), l1.getString("trace_id"));

        BgpAdapterImpl adapter = new BgpAdapterImpl(ctx, true);
        // After the BGP success, the stored entry for the main host names the BGP host as its
        // valid host.
        assertEquals(host(bgp), adapter.jsonStrToMap(adapter.getFromLocal(main)).get("validHost"));
    }

    @Test
    public void l1FailureRouterListProbeThenFinalRequestToTheHostThatAnswered() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        MockWebServer reserve = new MockWebServer();
        reserve.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // The reserve server first answers the /noc.txt probe with dc_duration 60, then the final
        // /api request.
        start(reserve, body("{\"dc_duration\":60}"), body("final"));
        MockWebServer router = server();
        // The router list holds a refused host, the live reserve host and a bare number; the test
        // expects the request to end at the reserve host.
        router.enqueue(body("{\"list\":[\"" + deadHost() + "\",\"" + host(reserve) + "\",3]}"));
        String main = deadHost();
        // The BGP host is dead too, so the flow has to fall through to the router list.
        hostInfo(main, deadHost(), "http://" + host(router) + "/router");

        Result r = send("https://" + main + "/api");
        assertEquals(1, r.code);
        assertEquals("final", r.res.data);
        assertEquals("https://" + host(reserve) + "/api", r.res.requestUrl);
        // The router is asked with the original main host in the h query parameter.
        assertEquals(main, router.takeRequest().getRequestUrl().queryParameter("h"));
        assertEquals("/noc.txt", reserve.takeRequest().getPath());
        assertEquals("/api", reserve.takeRequest().getPath());
        // Six distinct codes, one for each stage the request passed through on its way to the
        // reserve host.
        assertEquals(new HashSet<>(Arrays.asList("1113", "1114", "1123", "1118", "1125", "1126")), logs(6).keySet());

        BgpAdapterImpl adapter = new BgpAdapterImpl(ctx, true);
        Map<String, String> cached = adapter.jsonStrToMap(adapter.getFromLocal(main));
        assertEquals(host(reserve), cached.get("validHost"));
        // The cached duration is the dc_duration of 60 that the probe returned, not a fixed value.
        assertEquals("60", cached.get("duration"));
    }

    @Test
    public void emptyRouterListBlocksRouterRequestsForThreeHours() throws Exception {
        MockWebServer router = server(body("{\"list\":[]}"));
        String main = deadHost();
        // There is no BGP host, so the first send reaches the router at once, and its empty list
        // ends the attempt with -1.
        hostInfo(main, null, "http://" + host(router) + "/router");

        Result r = send("http://" + main + "/api");
        assertEquals(-1, r.code);
        assertEquals("router back list is null", r.msg);
        r = send("http://" + main + "/api");
        assertEquals(-2, r.code);
        assertEquals("back list is null for 3 hour ago", r.msg);
        assertEquals(1, router.getRequestCount());
        // Five posts are taken but some share a code, so only these four keys are checked.
        assertTrue(logs(5).keySet().containsAll(Arrays.asList("1113", "1123", "1117", "1127")));
    }

    @Test
    public void noNetworkRetriesTheSameUrlThenAnswersTheLastResult() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric then reports no active network, which is the case this test is about.
        shadowOf(cm).setActiveNetworkInfo(null);
        MockResponse fail = new MockResponse().setResponseCode(500);
        MockWebServer s = server(fail, fail, fail);
        // YD_HOSTS is static, so the host is removed right after send returns, before any
        // assertion can fail and skip the removal.
        BgpClientProxy.YD_HOSTS.add(host(s));
        BgpParam param = new BgpParam();
        param.url = "http://" + host(s) + "/api";
        // Two retries give 3 requests in all, and two delays of 100 ms give at least 200 ms; three
        // 500 responses are queued to match.
        param.retryCount = 2;
        param.retryDelay = 100;

        long start = System.currentTimeMillis();
        Result r = send(param);
        BgpClientProxy.YD_HOSTS.remove(host(s));
        assertEquals(-1, r.code);
        assertEquals(500, r.res.httpCode);
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(3, s.getRequestCount());
        // A YD host's codes are shifted by 10000.
        assertEquals(Set.of("11121"), logs(1).keySet());
    }

    @Test
    public void failedRouterIsRetriedThroughHttpdnsWithHostHeaderThenNextRouter() throws Exception {
        MockWebServer viaIp = server(new MockResponse().setResponseCode(500));
        MockWebServer next = server(body("{\"list\":[]}"));
        // The HTTPDNS answer is a semicolon-separated list whose first entry is the server that
        // stands in for the failing router's IP.
        MockWebServer dns = server(body(host(viaIp) + ";127.0.0.2"));
        BgpAdapterImpl.HTTPDNS_URL = "http://" + host(dns) + "/d";
        String main = deadHost();
        String failing = deadHost();
        // Two routers are listed: a refused one, then one that answers an empty list.
        hostInfo(main, null, "http://" + failing + "/router", "http://" + host(next) + "/router");

        Result r = send("http://" + main + "/api");
        assertEquals(-1, r.code);
        assertEquals("router back list is null", r.msg);
        // The failed router's host is looked up through HTTPDNS in the dn query parameter.
        assertEquals(failing, dns.takeRequest().getRequestUrl().queryParameter("dn"));
        RecordedRequest retry = viaIp.takeRequest();
        // The retry goes to the resolved address but keeps the failed router's host in the Host
        // header and still sends the main host as h.
        assertEquals(failing, retry.getHeader("Host"));
        assertEquals(main, retry.getRequestUrl().queryParameter("h"));
        // After the retry by IP also fails, the next router is asked once, and its empty list
        // produces the -1 answer.
        assertEquals(1, next.getRequestCount());
        assertTrue(logs(5).keySet().containsAll(Arrays.asList("1113", "1115", "1116", "1123", "1117")));
    }
}
