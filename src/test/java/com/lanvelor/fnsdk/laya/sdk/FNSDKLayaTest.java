/*
 * Tests the FNSDKLaya bridge: results travel to the game's JS as "onCallbackFNSDK({...})" strings
 * recorded in ConchJNI.ran, which awaitLaya polls and parses. setUp points the log URL at a
 * MockWebServer that answers "{}" to every request, clears ConchJNI.ran, and initialises FNSDKLaya
 * while saving the init code in initCode. Each test first waits for that init answer, then checks
 * calls that return at once or later through the JS callback.
 */
package com.lanvelor.fnsdk.laya.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import layaair.game.browser.ConchJNI;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FNSDKLayaTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A one-element array, so the anonymous callback can write the code; -1 until init answers.
     */
    private final int[] initCode = {-1};
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Emptied before init, so index 0 is always the init answer.
        ConchJNI.ran.clear();
        FNSDKLaya.init(new FNParam(), new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam result) {
                initCode[0] = code;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until Laya's JS got n calls; returns the last one's answer. */
    private JSONObject awaitLaya(int n) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about 5 seconds, idling the main looper so posted
        // callbacks reach ConchJNI.
        for (int i = 0; i < 200 && ConchJNI.ran.size() < n; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ConchJNI.ran.toString(), n, ConchJNI.ran.size());
        String js = ConchJNI.ran.get(n - 1);
        assertTrue(js, js.startsWith("onCallbackFNSDK({") && js.endsWith("})"));
        // Skips the 16 characters of "onCallbackFNSDK(" and drops the final ")", leaving the JSON
        // object.
        return JSON.parseObject(js.substring(16, js.length() - 1));
    }

    @Test
    public void initAnswersBackAndLaya() throws Exception {
        JSONObject answer = awaitLaya(1);
        assertEquals("init", answer.getString("_api_"));
        // The JS side gets the same code as the FNBack callback.
        assertEquals(initCode[0], answer.getIntValue("code"));
        assertSame(activity, FNSDK.getActivity());
        String tag = SsjjFNTag.FUNC_showPlatformExitDialog;
        // FNSDKLaya.isSupport must agree with SsjjFNSDK for the same tag.
        assertEquals(SsjjFNSDK.getInstance().isSurportFunc(tag), FNSDKLaya.isSupport(tag));
    }

    @Test
    public void invokeReturnsAtOnceOrLaterThroughLaya() throws Exception {
        awaitLaya(1);
        // An unsupported API answers at once with a JSON message.
        String now = FNSDKLaya.invoke("djPay", "");
        assertTrue(now, JSON.parseObject(now).getString("msg").contains("not supported"));
        // A call given as one JSON string with "_api_" returns "" at once and answers later
        // through the JS callback.
        assertEquals("", FNSDKLaya.invoke("{\"_api_\":\"xmStat_logCustomEvent\",\"eventName\":\"open_shop\"}"));
        String body;
        // Skips other log requests until the custom event's own report arrives.
        do {
            body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        } while (!body.contains("eventname=open_shop"));
        JSONObject answer = awaitLaya(2);
        assertEquals("xmStat_logCustomEvent", answer.getString("_api_"));
        // The delayed answer is the second JS call and carries code 1.
        assertEquals(1, answer.getIntValue("code"));
    }
}
