/*
 * Tests drive SsjjFNSDK's invoke routing, its permission dialog, the library-level custom event
 * entry point and order-id fetching against a single MockWebServer. setUp points the static log
 * URLs at that server, builds an activity and initialises the SDK, whose listener records "init
 * ok". Every callback is turned into a string in answers, and awaitAnswers pumps the main looper
 * until the expected count arrives. The dispatcher answers /order/fail with 500, /order/ok with
 * order id o1, and any other path with an empty JSON object.
 */
package com.lanvelor.fnsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SsjjFNSDKTest {
    /**
     * One server serves the log, APM and order paths; the dispatcher tells them apart by path.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> answers = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/order/fail")) {
                    return new MockResponse().setResponseCode(500);
                }
                return new MockResponse().setBody(request.getPath().equals("/order/ok") ? "{\"orderId\":\"o1\"}" : "{}");
            }
        });
        server.start();
        // Both log URLs are static and are repointed before init, so the posts that init sends
        // also reach this server.
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SsjjFNSDK.getInstance().init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                answers.add("init ok");
            }

            @Override
            public void onFailed(String msg) {
                answers.add(msg);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Flattens each invoke callback to "code msg", which is the form the assertions compare
     * against.
     */
    private final SsjjFNListener listener = new SsjjFNListener() {
        @Override
        public void onCallback(int code, String msg, SsjjFNParams params) {
            answers.add(code + " " + msg);
        }
    };

    /** Runs the main looper until the answers hold n entries. */
    private void awaitAnswers(int n) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; each round runs the tasks posted to the
        // main looper, where callbacks may be queued.
        for (int i = 0; i < 200 && answers.size() < n; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The answers list is the failure message, so a timeout shows what did arrive.
        assertEquals(answers.toString(), n, answers.size());
    }

    @Test
    public void routesInvokeAndAsksPermissions() throws Exception {
        assertEquals("init ok", answers.remove(0));
        SsjjFNSDK.getInstance().invoke(activity, "djPay", new SsjjFNParams(), listener);
        // A function name the SDK does not know answers code 1 with the name in the message.
        assertEquals("1 not supported: djPay", answers.remove(0));

        SsjjFNParams params = new SsjjFNParams();
        params.put("title", "t");
        params.put("msg", "m");
        params.put("btnCancelTxt", "no");
        params.put("btnOkTxt", "ok");
        // The title, message and button texts fill the dialog that checkPermissions shows before
        // asking for the permission.
        params.put("permissions", Manifest.permission.CAMERA);
        SsjjFNSDK.getInstance().invoke(activity, "checkPermissions", params, listener);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("m", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the negative button answers code 1 "cancel", and no permission request is made.
        assertEquals("1 cancel", answers.remove(0));

        SsjjFNSDK.getInstance().invoke(activity, "checkPermissions", params, listener);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to a system permission request made with PermissionMgr's
        // request code.
        assertEquals(PermissionMgr.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is passed to PermissionMgr by hand, since Robolectric does not deliver the
        // result itself; the SDK then answers 0 "granted".
        PermissionMgr.getInstance().onRequestPermissionsResult(PermissionMgr.REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("0 granted", answers.remove(0));
    }

    @Test
    public void customEventThroughLibFacadeAnswersOnceLogged() throws Exception {
        // Clears the "init ok" entry so the first answer counted is the one from this test.
        answers.clear();
        FNParam param = new FNParam();
        param.put("eventName", "open_shop");
        param.put("shop", "3");
        FNSDK.invoke("xmStat_logCustomEvent", param, new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam result) {
                answers.add(code + " " + result.getResult("eventName"));
            }
        });
        String body;
        // Skips the other posts, such as those init sent, until the one that carries this event
        // name arrives.
        do {
            body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        } while (!body.contains("eventname=open_shop"));
        // The extra parameter is sent as shop=3 inside eventvalue, and it shows URL-encoded in the
        // form body.
        assertTrue(body, body.contains("eventvalue=shop%3D3"));
        // The FNBack callback arrives only after the post, so the looper is pumped for it.
        awaitAnswers(1);
        assertEquals("1 open_shop", answers.get(0));
    }

    @Test
    public void orderIdOrErrorReachesOrderListener() throws Exception {
        answers.clear();
        SsjjFNOrderListener orders = new SsjjFNOrderListener() {
            @Override
            public void onCompleted(Bundle values) {
                answers.add(values.getString("orderId"));
            }

            @Override
            public void onException(SsjjFNException error) {
                assertNotNull(error.getMessage());
                answers.add("error");
            }
        };
        SsjjFNProduct product = new SsjjFNProduct();
        product.uid = "9";
        product.price = "6";
        // URL_ORDER is static, and it is switched between the two calls to choose the dispatcher
        // branch.
        SsjjFNLang.URL_ORDER = server.url("/order/ok").toString();
        SsjjFNLogManager.getInstance().getOrderId(product, "{}", orders);
        awaitAnswers(1);
        assertEquals("o1", answers.get(0));
        SsjjFNLang.URL_ORDER = server.url("/order/fail").toString();
        // The 500 answer has to reach onException with a message, not onCompleted.
        SsjjFNLogManager.getInstance().getOrderId(product, "{}", orders);
        awaitAnswers(2);
        assertEquals("error", answers.get(1));
    }
}
