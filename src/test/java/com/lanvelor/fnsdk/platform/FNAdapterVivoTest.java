/*
 * Tests the platform adapter behind SsjjFNSDK: init, login, pay, role logs, exit dialogs and
 * channel lookup. VivoUnionSDK's static fields set each scenario, and a MockWebServer acts as the
 * FN server. The dispatcher answers /order with order id o1 and the orderCode status, /state with
 * the volatile state, /api/vivo paths with the given bodies in turn, and "{}" to anything else,
 * recording each path and body in requests. Listener results go into answers, and await() polls
 * the main looper until some entry contains all the given parts, then removes it so later awaits
 * match newer entries. setUp resets static config and calls sdk.init, so "init ok" is the first
 * answer.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.BgpMgr;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The vivo adapter's jobs through SsjjFNSDK, with the vivo stand-in and a local FN server. */
@RunWith(RobolectricTestRunner.class)
public class FNAdapterVivoTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> answers = new CopyOnWriteArrayList<String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Saved so tearDown can restore the default after a test installs its own trust.
     */
    private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Status 1 means the order state check reports the order unpaid.
     */
    private volatile String state = "{\"status\":1,\"msg\":\"unpaid\"}";
    private volatile int orderCode = 200;
    private Activity activity;
    /**
     * The SDK is a process-wide singleton, so setUp resets the static fields it reads.
     */
    private final SsjjFNSDK sdk = SsjjFNSDK.getInstance();

    private Dispatcher dispatcher(final String... cao) {
        return new Dispatcher() {
            // Advances through cao on each /api/vivo call, so the Nth such call gets the Nth body.
            int n;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The body is read once here, so the recorded text is the only copy left.
                requests.add(path + " " + request.getBody().readUtf8());
                String body = path.startsWith("/order") ? "{\"orderId\":\"o1\"}" : path.startsWith("/state") ? state
                        : path.startsWith("/api/vivo") ? cao[n++] : "{}";
                return new MockResponse().setResponseCode(path.startsWith("/order") ? orderCode : 200).setBody(body);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(dispatcher());
        server.start();
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        SsjjFNLang.URL_ORDER = server.url("/order").toString();
        FNOrderHelper.URL_ORDER_STATE = server.url("/state").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        // Starts each test logged out, unpaid, with no real-name age and an empty channel; pay
        // calls must be at least 3000 ms apart.
        VivoUnionSDK.accountOpenId = null;
        VivoUnionSDK.payPaid = false;
        VivoUnionSDK.realNameAge = -1;
        VivoUnionSDK.channelInfo = "";
        FNConfigVivo.isPaidGame = false;
        FNConfigVivo.payTimeSpan = "3000";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                answers.add("login " + user.uid + " " + user.ext);
            }

            @Override
            public void onLoginCancel() {
                answers.add("cancel");
            }

            @Override
            public void onLogout() {
                answers.add("logout");
            }
        });
        sdk.init(activity, new SsjjFNInitListener() {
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
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        server.shutdown();
    }

    /** Runs the main looper until an entry holds every part; takes it out. */
    private void await(List<String> list, String... parts) throws InterruptedException {
        // About 10 seconds at most, 400 rounds of 25 ms.
        for (int i = 0; i < 400; i++) {
            for (String s : list) {
                boolean all = true;
                for (String part : parts) {
                    all &= s.contains(part);
                }
                if (all) {
                    // Removing while iterating is allowed because a CopyOnWriteArrayList iterator
                    // walks a snapshot.
                    list.remove(s);
                    return;
                }
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError(parts[0] + " not in " + list);
    }

    private final SsjjFNPayListener payListener = new SsjjFNPayListener() {
        @Override
        public void onSucceed() {
            answers.add("paid");
        }

        @Override
        public void onFailed(String msg) {
            answers.add(msg);
        }

        @Override
        public void onCancel() {
            answers.add("pay cancel");
        }
    };

    private void pay(String price) {
        SsjjFNProduct product = new SsjjFNProduct();
        product.uid = "9";
        product.price = price;
        sdk.pay(activity, product, payListener);
    }

    @Test
    public void initShowsSplashThenLoginCancelsOrSignsInAndLogsOut() throws Exception {
        // init ok is the only answer present as soon as setUp returns.
        assertEquals("init ok", answers.remove(0));
        await(requests, "type=app_open");
        // The splash is the first child of the content view.
        View splash = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("king4399", ((TextView) splash).getText().toString());
        // After 1.5 seconds the splash has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(null, splash.getParent());

        // With no open id at login, the user listener gets onLoginCancel.
        sdk.login(activity);
        await(answers, "cancel");
        VivoUnionSDK.accountName = "bob";
        VivoUnionSDK.accountOpenId = "v1";
        VivoUnionSDK.accountToken = "t1";
        sdk.login(activity);
        // The user's ext carries the account name, open id and token as JSON.
        await(answers, "login v1 {\"name\":\"bob\",\"openid\":\"v1\",\"authtoken\":\"t1\"");
        await(requests, "type=before_login");
        VivoUnionSDK.logout();
        assertEquals("logout", answers.remove(0));
    }

    @Test
    public void payThrottlesChecksPriceThenEndsByTheOrderState() throws Exception {
        answers.clear();
        pay("6.5");
        // The second call comes within payTimeSpan and is refused at once; the first one's
        // bad-price answer arrives later.
        pay("6");
        assertEquals("两次调用充值的时间太短了", answers.remove(0));
        await(answers, "金额格式不正确，price=6.5");

        FNConfigVivo.payTimeSpan = "0";
        VivoUnionSDK.accountOpenId = "v1";
        sdk.login(activity);
        // When the order request fails with 500, pay fails with "no router url".
        orderCode = 500;
        pay("6");
        await(answers, "no router url");
        orderCode = 200;
        pay("6");
        // An unpaid order ends in failure after a state query for order o1.
        await(answers, "processMissOrder：订单失败：1,unpaid");
        await(requests, "/state", "order_id=o1");

        // Paying at VivoUnionSDK is not enough: the FN order state still says unpaid, so pay
        // fails.
        VivoUnionSDK.payPaid = true;
        pay("6");
        await(answers, "processMissOrder：订单失败：1,unpaid");
        // Status 0 marks the order paid, and pay succeeds.
        state = "{\"status\":0}";
        pay("6");
        await(answers, "paid");
        // The first paid order is still open at vivo: entering the game completes it.
        requests.clear();
        sdk.logEnterGame("r1", "ann", "7", "s1", "S One");
        // Entering the game reports the role to VivoUnionSDK and queries the order state again.
        assertEquals("role r1 level 7 ann on s1 S One", VivoUnionSDK.reportedRole.toString());
        await(requests, "/state");
        final List<String> open = new CopyOnWriteArrayList<String>();
        // Queries at least once, then repeats up to 80 times while an open order remains.
        for (int i = 0; i == 0 || !open.isEmpty() && i < 80; i++) {
            open.clear();
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            VivoUnionSDK.queryMissOrderResult("v1", new VivoPayCallback() {
                @Override
                public void onVivoPayResult(int result, OrderResultInfo info) {
                    open.add(info.getTransNo());
                }
            });
        }
        assertTrue(open.toString(), open.isEmpty());
    }

    @Test
    public void loginFinishForwardsRealNameRefusesLicenceAndLogsRoles() throws Exception {
        answers.clear();
        // An adult age and a paid game, with no paid licence at VivoUnionSDK.
        VivoUnionSDK.realNameAge = 20;
        FNConfigVivo.isPaidGame = true;
        sdk.logLoginFinish("u1");
        await(requests, "type=login_finish", "uid=u1");
        // The failed paid check shows a toast with code -1 and logs the user out.
        assertEquals("付费鉴权失败，code: -1", ShadowToast.getTextOfLatestToast());
        assertEquals("logout", answers.remove(0));
        boolean forwarded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The adapter's log line shows the real-name result and age were forwarded.
            forwarded |= item.msg.contains("true  age :20");
        }
        assertTrue(forwarded);

        sdk.logSelectServer("7", "ann", "s1");
        sdk.logCreateRole("r1", "ann", "s1", "S One");
        sdk.logRoleLevel("8", "s1");
        await(requests, "type=select_server");
        await(requests, "type=create_role");
        await(requests, "type=role_level");
    }

    @Test
    public void exitCompletesAndPlatformDialogAnswersConfirmOrCancel() {
        sdk.exit(new SsjjFNExitListener() {
            @Override
            public void onCompleted() {
                answers.add("completed");
            }
        });
        SsjjFNExitDialogListener dialog = new SsjjFNExitDialogListener() {
            @Override
            public void onExit() {
                answers.add("exit");
            }

            @Override
            public void onCancel() {
                answers.add("stay");
            }
        };
        // The platform exit dialog is supported, so the SDK shows its own dialog.
        assertTrue(sdk.isSurportFunc("showPlatformExitDialog"));
        sdk.showPlatformExitDialog(dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sdk.showPlatformExitDialog(dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // exit completes, and the dialog's positive button calls onExit while the negative calls
        // onCancel.
        assertEquals("[init ok, completed, exit, stay]", answers.toString());
    }

    @Test
    public void delayLogYdAppOpenSetsChannelFromFetchedOrCachedInfo() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        MockWebServer cao = new MockWebServer();
        cao.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // The first channel-info request gets code 1 and the second returns cid, aid and oid.
        cao.setDispatcher(dispatcher("{\"code\":1}", "{\"code\":0,\"data\":{\"cid\":\"c1\",\"aid\":\"a1\",\"oid\":\"o1\"}}"));
        cao.start();
        // The channel-info host reaches the local server through the bgp2 host cache of this app.
        Field client = BgpMgr.class.getDeclaredField("client");
        // Clears BgpMgr's static client, so init builds a new one that reads the host cache below.
        client.setAccessible(true);
        client.set(null, null);
        BgpMgr.init(activity);
        // Maps mkt.example to the local HTTPS server for 600 seconds, starting now in epoch
        // seconds.
        activity.getSharedPreferences("bgp2_hosts", Context.MODE_PRIVATE).edit().putString("host_mkt.example", "{\"mainHost\":\"mkt.example\","
                + "\"validHost\":\"127.0.0.1:" + cao.getPort() + "\",\"cacheTime\":\"" + System.currentTimeMillis() / 1000
                + "\",\"duration\":\"600\"}").commit();
        // Takes the app_open logged at init, so the next await sees only the delayed one.
        await(requests, "type=app_open");
        ChannelEnv.cid = "";
        // With empty channel info, app_open is logged without a channel request.
        sdk.invoke(activity, "delayLogYdAppOpen", null, null);
        await(requests, "type=app_open");
        VivoUnionSDK.channelInfo = "ch1";
        sdk.invoke(activity, "delayLogYdAppOpen", null, null);
        // The channel info is sent with a sign computed by SsjjFNUtility.md5.
        await(requests, "/api/vivo/channelinfo?channelinfo=ch1&sign=" + SsjjFNUtility.md5("ch1YOUR_SIGN_KEY"));
        await(requests, "type=app_open");
        // A code 1 answer leaves the cid empty.
        assertEquals("", ChannelEnv.cid);
        sdk.invoke(activity, "delayLogYdAppOpen", null, null);
        await(requests, "type=app_open", "cid=c1", "aid=a1", "oid=o1");
        // With cid cleared again, the ids come back without a third request, so the first
        // successful answer is kept.
        ChannelEnv.cid = "";
        sdk.invoke(activity, "delayLogYdAppOpen", null, null);
        await(requests, "type=app_open", "cid=c1", "aid=a1", "oid=o1");
        assertEquals(2, cao.getRequestCount());
        cao.shutdown();
    }

    @Test
    public void newIntentWithDataMarksReturnFromGameCentre() {
        // A VIEW intent with data marks a return from the game centre, and an intent without data
        // clears the mark.
        sdk.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vivogame://back")));
        assertTrue(FNVivoApplication.mAdapter.isJumpFromVivoGame());
        sdk.onNewIntent(new Intent());
        assertEquals(false, FNVivoApplication.mAdapter.isJumpFromVivoGame());
    }
}
