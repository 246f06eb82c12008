/*
 * Tests check that FNCustomEventMgr fills the channel environment on init, keeps a random device
 * id, and posts timed custom events as form posts to the log URL. They also check that a custom
 * config can drop named events, and that the update event manager adds its own timing and device
 * fields. nextLog reads the next request from the mock server, requires it to be a /log post and
 * decodes its form into a map. Each test repoints the static log URLs at the mock server in setUp
 * before anything is logged.
 */
package com.lanvelor.fnsdk.core.customevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.update.FNUpdateEventMgr;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FNCustomEventMgrTest {
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets an empty JSON object, so no log or APM post fails on its answer.
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The form fields of the next request that the log server takes. */
    static Map<String, String> nextLog(MockWebServer server) throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // Fails when a post reaches any path other than /log, such as the APM URL.
        assertEquals("/log", request.getPath());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    @Test
    public void initFillsEnvAndLogsTimedEventsUnlessConfigDropsThem() throws Exception {
        FNCustomEventMgr mgr = new FNCustomEventMgr();
        // init has to run before the checks below, because it is what fills the static ChannelEnv
        // fields.
        mgr.init(context);
        assertEquals(context.getPackageName(), ChannelEnv.pkg);
        assertEquals("2.2.2", ChannelEnv.appVer);
        String did = mgr.getRandDid(context);
        assertTrue(did.startsWith("I"));
        // The random device id is saved in the fn_before_init preferences under fn_random_did, so
        // it stays the same across calls.
        assertEquals(did, context.getSharedPreferences("fn_before_init", 0).getString("fn_random_did", ""));
        // Online time is formatted with two decimals and an "s" suffix; the pattern accepts '.' or
        // ',' as the decimal mark, since that depends on the locale.
        assertTrue(mgr.getOnlineTime(), mgr.getOnlineTime().matches("\\d+[.,]\\d\\ds"));

        mgr.logEvent(CustomEventName.SDK_LOGIN_START);
        Map<String, String> start = nextLog(server);
        assertEquals("game_launch", start.get("event"));
        assertEquals("sdk_login_start", start.get("eventname"));
        assertEquals(ChannelEnv.rid, start.get("rid"));
        mgr.logEvent(CustomEventName.SDK_LOGIN_SUCC, "uid=9");
        String value = nextLog(server).get("eventvalue");
        // The given value comes first, and invoke_time is appended after a '|'.
        assertTrue(value, value.matches("uid=9\\|invoke_time=\\d+"));
        mgr.logEvent(CustomEventName.SDK_LOGIN_CANCEL);
        // An event logged with no value posts an empty eventvalue.
        assertEquals("", nextLog(server).get("eventvalue"));

        assertTrue(mgr.checkNeedPostEvent("sdk_init_start", ""));
        // The config is a JSON array of event names to drop; once it is loaded, checkNeedPostEvent
        // turns false for those names only.
        mgr.loadCustomConfig("[\"sdk_init_start\"]");
        assertFalse(mgr.checkNeedPostEvent("sdk_init_start", ""));
        assertTrue(mgr.checkNeedPostEvent("sdk_init_succ", ""));
        mgr.logEvent(CustomEventName.SDK_INIT_START);
        mgr.logEvent(CustomEventName.SDK_INIT_SUCC);
        // The dropped init_start is never posted, so the next post is already init_succ.
        assertEquals("sdk_init_succ", nextLog(server).get("eventname"));
        // An empty array clears the drop list, and init_start is posted again.
        mgr.loadCustomConfig("[]");
        mgr.logEvent(CustomEventName.SDK_INIT_START);
        assertEquals("sdk_init_start", nextLog(server).get("eventname"));
    }

    @Test
    public void updateEventCarriesTimeValueAndDevice() throws Exception {
        FNCustomEventMgr.getInstance().init(context);
        // The start time is set before logging so that update_time measures from this point.
        FNUpdateEventMgr.getInstance().setEventStartTime();
        FNUpdateEventMgr.getInstance().logEvent(context, FNUpdateEventMgr.EventName.DOWN_START, "size=10");
        Map<String, String> log = nextLog(server);
        assertEquals("fn_update", log.get("event"));
        assertEquals("down_start", log.get("eventname"));
        // The value starts with update_time, then the caller's size=10, then device fields, and
        // ends with the same rid that ChannelEnv holds.
        assertTrue(log.get("eventvalue"), log.get("eventvalue").matches("update_time=\\d+[.,]\\d\\ds\\|size=10\\|.*rid=" + ChannelEnv.rid));
    }
}
