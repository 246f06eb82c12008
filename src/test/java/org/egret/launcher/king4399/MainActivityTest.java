/*
 * Drives MainActivity end to end through its game bridge. Each test sends a runtime_asyncCall
 * message the way the game would, then reads what the activity sent back to the launcher, with
 * double quotes turned into single ones so the expected strings stay readable. setUp points the
 * SDK's log, update, order, order-state and APM URLs at a local MockWebServer that records every
 * request and answers by path. It also resets static singletons, adds an accelerometer, and waits
 * for the startup update-check event. tearDown clears static state that would leak into later
 * tests. Work that finishes asynchronously is observed by idling the main looper, or by polling
 * with await when server threads are involved.
 */
package org.egret.launcher.king4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNConfig;
import com.lanvelor.fnsdk.platform.FNOrderHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import yeer.utils.SqliteHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base64 image text, passed as imgBase64 in the image share at the end of the social share
     * test.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds to it from server threads while await reads it on
     * the test thread.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EgretNativeAndroid launcher;

    @Before
    public void setUp() throws Exception {
        // Records the path and body of each request, then answers by path prefix: /order returns
        // order id o1, /state returns status 1 with msg unpaid, /file returns ten bytes, and
        // anything else returns an empty JSON object.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath() + " " + request.getBody().readUtf8());
                String path = request.getPath();
                return new MockResponse().setBody(path.startsWith("/order") ? "{\"orderId\":\"o1\"}"
                        : path.startsWith("/state") ? "{\"status\":1,\"msg\":\"unpaid\"}" : path.startsWith("/file") ? "0123456789" : "{}");
            }
        });
        server.start();
        // The endpoints are redirected before the activity is built, because the update check
        // already runs during setup.
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        SsjjFNLang.URL_UPDATE = server.url("/update").toString();
        SsjjFNLang.URL_ORDER = server.url("/order").toString();
        FNOrderHelper.URL_ORDER_STATE = server.url("/state").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        // Static SDK and game state lives on between tests in one JVM, so each test starts with no
        // vivo account, no open database, and fresh FN and GameCfg singletons.
        VivoUnionSDK.accountOpenId = null;
        SqliteHelper.kingDB = null;
        FN.ins = new FN();
        GameCfg.ins = new GameCfg();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gives the sensor manager an accelerometer; the rotation test expects exactly one
        // listener on it right after setup.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() takes the activity through create, start and resume, so the bridge is live when
        // the tests call it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        launcher = activity.launcher;
        // The replace turns the single quotes into double quotes because launcher.sent holds raw
        // JSON. Waiting for this second update event (code 1, empty msg) lets every test start
        // after startup has finished.
        await(launcher.sent, "'msg':''},'type':'fn_check_update'".replace('\'', '"'));
    }

    /** Leaves no static state behind for tests in the same JVM: the SDK's log values, and the folders FileProvider keeps per authority. */
    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Each public field is set through reflection with a null receiver, which works only
        // because these fields are static String fields.
        for (Field field : ChannelEnv.class.getFields()) {
            field.set(null, "");
        }
        // sCache is private, so it is reached by reflection and cleared in place rather than
        // replaced.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** What the app sent to the game from message n on, a line each, with ' for ". */
    private String sent(int n) {
        // Idling first lets posted replies land in launcher.sent. The bridge prefixes are stripped
        // and events are marked, so runtime_dispathEvent {"type":"x"} becomes event {'type':'x'}.
        shadowOf(Looper.getMainLooper()).idle();
        return TextUtils.join("\n", launcher.sent.subList(n, launcher.sent.size())).replace('"', '\'')
                .replace("runtime_asyncCallBack ", "").replace("runtime_dispathEvent ", "event ");
    }

    /** Sends the game's call; returns what the app sent back meanwhile. */
    private String call(String type, String data) {
        int n = launcher.sent.size();
        // Every call uses callbackId c, which is why answer builds its replies with 'c'. The
        // bridge is expected to parse this single-quoted form, and the unquoted keys used in the
        // test data as well.
        launcher.callFromGame("runtime_asyncCall", "{'type':'" + type + "','callbackId':'c','data':" + data + "}");
        return sent(n);
    }

    /**
     * Builds the reply expected for callbackId c, with keys in alphabetical order. A null data
     * drops the data key, so answer("copyText", null) gives
     * {'callbackId':'c','err':'','type':'copyText'}.
     */
    private String answer(String type, Object data) {
        return "{'callbackId':'c'," + (data == null ? "" : "'data':" + data + ",") + "'err':'','type':'" + type + "'}";
    }

    private void click(int button) {
        // Idles after the click so any work the button's handler posts has run before the test
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent started() {
        // Each call removes the next recorded start, so the calls must follow the order in which
        // activities were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until a message in the list holds part. */
    private void await(List<String> list, String part) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about ten seconds in all, and idles the main
        // looper between rounds so callbacks posted from other threads can run.
        for (int i = 0; i < 400; i++) {
            // Scans a snapshot copy, because server threads may append to the list during the
            // scan.
            for (String message : list.toArray(new String[0])) {
                if (message.contains(part)) {
                    return;
                }
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError(part + " not in " + list);
    }

    @Test
    public void startChecksUpdateAndAccountResultsBecomeEvents() {
        // Startup dispatched two update-check events: first no update, then code 1 with an empty
        // msg.
        assertEquals("event {'data':{'code':1,'msg':'no update'},'type':'fn_check_update'}\n"
                + "event {'data':{'code':1,'msg':''},'type':'fn_check_update'}", sent(0));
        int n = launcher.sent.size();
        // With no vivo account set, this login is expected to end in fn_login_cancel. After
        // accountOpenId is set to o1, the second login ends in fn_login_success with uid o1.
        call("fn_login", "null");
        VivoUnionSDK.accountOpenId = "o1";
        call("fn_login", "null");
        // Logging out while not switching gives fn_login_logout. With isSwitching true it gives
        // fn_switch_user, and the flag is cleared, as the next assertion checks.
        VivoUnionSDK.logout();
        FN.ins.isSwitching = true;
        VivoUnionSDK.logout();
        // Removes every reply line that starts with callbackId, together with its newline, so only
        // the dispatched events remain.
        String events = sent(n).replaceAll("\\{'callbackId'.*\n?", "");
        assertTrue(events, events.startsWith("event {'type':'fn_login_cancel'}\nevent {'data':{'ext':"));
        assertTrue(events, events.endsWith("'uid':'o1'},'type':'fn_login_success'}\n"
                + "event {'type':'fn_login_logout'}\nevent {'type':'fn_switch_user'}"));
        assertFalse(FN.ins.isSwitching);
        call("fn_switchUser", "null");
        assertFalse(FN.ins.isSwitching);

        String adapter = FNConfig.adapterClass;
        // With an adapter class name that does not exist, a freshly built activity dispatches
        // fn_login_error. The real name is restored straight away so the rest of the test uses the
        // real adapter.
        FNConfig.adapterClass = "none";
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get().launcher;
        FNConfig.adapterClass = adapter;
        assertEquals("event {'data':'no platform adapter: none','type':'fn_login_error'}", sent(0));
    }

    @Test
    public void payAnswersTheOrderState() throws Exception {
        // Price 6 at rate 10 is ordered through /order, which answers o1. The state query to
        // /state then answers status 1 unpaid, so onFailed callback f is expected with that
        // reason.
        call("fn_pay", "{product:{productId:'p',uid:'u',price:'6',rate:10},cbData:{onFailed:'f'}}");
        // Uses raw double quotes because await scans the unconverted messages in launcher.sent.
        await(launcher.sent, "\"callbackId\":\"f\"");
        assertTrue(sent(0).endsWith("{'callbackId':'f','data':'processMissOrder：订单失败：1,unpaid','err':''}"));
        assertEquals(answer("fn_func_logPayFinish_last", "''"), call("fn_func_logPayFinish_last", "{param_order_env:'{}'}"));
    }

    @Test
    public void exitThroughPlatformDialogOrQuit() {
        // A back press opens the exit dialog; the negative button closes it without finishing the
        // activity.
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        call("fn_showExitDialog", "null");
        assertEquals("Exit the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // quitGame finishes the activity and kills the process; ShadowProcess only records the
        // kill, so the test JVM keeps running.
        call("quitGame", "null");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycleReachesSdkAndDownloads() throws Exception {
        String file = new File(activity.getFilesDir(), "d.bin").getPath();
        // Downloads the ten bytes served at /file into the files folder. Waiting for that request
        // ensures the download is under way before the activity is paused.
        call("fn_invoke", "{method:'startDownload',params:{id:'d1',url:'" + server.url("/file") + "',savePath:'" + file + "'},cbData:{}}");
        await(requests, "/file");
        // Stopping the activity during the download shows one notification, and starting it again
        // removes that notification.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        controller.start();
        assertEquals(0, shadowOf(notifications).size());

        controller.newIntent(new Intent().setData(Uri.parse("vivogame://back")));
        assertTrue(ShadowLog.getLogs().toString().contains("从vivo游戏中心跳回"));
    }

    @Test
    public void fnInfoAndWhatTheVivoChannelSupports() {
        String info = call("fn_getInfo", "null");
        assertTrue(info, info.contains("'rawPTag':'vivo'") && info.contains("'deviceType':'android'") && info.contains("'isSurpportDjPay':false"));
        assertEquals(answer("fn_getRawFNPTag", "'vivo'"), call("fn_getRawFNPTag", "null"));
        assertEquals(answer("fn_isSurportFunc", true), call("fn_isSurportFunc", "'showPlatformExitDialog'"));
        String funcs = call("fn_getSurportFuncMap", "null");
        // Splitting on each :true or :false gives one more piece than there are values, so 28
        // pieces mean 27 functions in the map.
        assertEquals(funcs, 27, funcs.split(":(true|false)").length - 1);
        // Two pieces after splitting on :true means exactly one entry is true, and that entry is
        // showPlatformExitDialog.
        assertTrue(funcs, funcs.contains("'showPlatformExitDialog':true") && funcs.split(":true").length == 2);
        assertEquals(answer("fn_hasSwitchUserApi", false), call("fn_hasSwitchUserApi", "null"));
        assertEquals(answer("fn_isSurpportDjPay", false), call("fn_isSurpportDjPay", "null"));
        assertEquals(answer("fn_showFloatBar", true), call("fn_showFloatBar", "null"));
    }

    @Test
    public void gameProgressReachesLogServerAndVivo() throws Exception {
        call("fn_logLoginFinish", "{uid:'u1'}");
        call("fn_logCreateRole", "{roleId:'r1',roleName:'hero',serverId:'s1',serverName:'S1'}");
        call("fn_logEnterGame", "{roleId:'r1',roleName:'hero',roleLevel:'3',serverId:'s1',serverName:'S1'}");
        call("fn_logRoleLevel", "{roleLevel:'4',serverId:'s1'}");
        call("fn_logSelectServer", "{roleLevel:'4',userName:'n',serverId:'s1'}");
        // Each log type is awaited on its own, so the test does not depend on the order in which
        // the requests arrive.
        for (String type : new String[]{"login_finish", "create_role", "role_level", "select_server"}) {
            await(requests, "type=" + type);
        }
        // Both later events must carry the updated level 4 and server s1 in their request body.
        for (String request : requests.toArray(new String[0])) {
            if (request.contains("type=select_server") || request.contains("type=role_level")) {
                assertTrue(request, request.contains("role_level=4") && request.contains("server_id=s1"));
            }
        }
        // Only the enter-game call carried level 3 and the role name, so the role reported to vivo
        // comes from that call.
        assertEquals("role r1 level 3 hero on s1 S1", VivoUnionSDK.reportedRole.toString());
    }

    @Test
    public void bridgeAnswersErrorsAndSendsNothingWhileDisabled() {
        // An unknown type is answered with an err naming the missing jscall_ method. Null data for
        // toast makes the method fail, and the err ends in null.
        assertEquals("{'callbackId':'c','err':'不存在方法:jscall_nope','type':'nope'}", call("nope", "1"));
        assertEquals("{'callbackId':'c','err':'调用方法jscall_toast错误:null','type':'toast'}", call("toast", "null"));
        // With the proxy disabled, no reply goes back to the game, but the toast is still shown.
        activity.jsProxy.enabled = false;
        assertEquals("", call("toast", "{content:'hi'}"));
        assertEquals("hi", toast());
    }

    @Test
    public void toastClipboardAndDeviceInfo() {
        assertEquals(answer("toast", true), call("toast", "{content:'hi',duration:1}"));
        assertEquals("hi", toast());
        assertEquals(answer("copyText", null), call("copyText", "'abc'"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制内容到剪贴板", toast());

        String info = call("getSystemInfo", "null");
        assertTrue(info, info.contains("'apk_pkgname':'org.egret.launcher.king4399'") && info.contains("'apk_version_name':'2.2.2'"));
        assertEquals(answer("getApkPkgName", "'org.egret.launcher.king4399'"), call("getApkPkgName", "null"));
        // The sticky battery broadcast with level 77 is what updateBattery reads back.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
        assertEquals(answer("updateBattery", 77), call("updateBattery", "{}"));
    }

    @Test
    public void gameConfigByFieldName() {
        // Keys are GameCfg field names: frameRate accepts 30, but a string for it is refused.
        assertEquals(answer("setGameCfg", true), call("setGameCfg", "{key:'frameRate',value:30}"));
        assertEquals(answer("getGameCfg", 30), call("getGameCfg", "'frameRate'"));
        assertEquals(answer("setGameCfg", false), call("setGameCfg", "{key:'frameRate',value:'fast'}"));
        // The static ins field is refused as well, an unknown key reads as null, and the map lists
        // only the three config fields.
        assertEquals(answer("setGameCfg", false), call("setGameCfg", "{key:'ins',value:null}"));
        assertEquals(answer("getGameCfg", null), call("getGameCfg", "'none'"));
        assertEquals(answer("getGameCfgMap", "{'frameRate':30,'lastServerId':'','soundOn':true}"), call("getGameCfgMap", "null"));
    }

    @Test
    public void keyValueStoreAndCacheFolders() throws Exception {
        // Database, table and version shared by the store calls. The value is found by id, listed
        // as JSON array text, and deleting it reports one row.
        String db = "dbName:'game',tableName:'script',version:1";
        call("updateData", "{" + db + ",id:'k',value:'v'}");
        assertEquals(answer("findDataByKey", "'v'"), call("findDataByKey", "{" + db + ",id:'k'}"));
        assertEquals(answer("getAllData", "'[\\'v\\']'"), call("getAllData", "{" + db + "}"));
        assertEquals(answer("deleteDataByKey", 1), call("deleteDataByKey", "{" + db + ",id:'k'}"));
        // A table that was never written to makes getAllData fail with an err ending in null.
        assertEquals("{'callbackId':'c','err':'调用方法jscall_getAllData错误:null','type':'getAllData'}",
                call("getAllData", "{dbName:'game',tableName:'other',version:1}"));

        File cached = new File(activity.getCacheDir(), "x/a.txt");
        File game = new File(activity.getFilesDir(), "games/g.js");
        File outside = new File(activity.getFilesDir().getParentFile(), "keep/k.txt");
        for (File f : new File[]{cached, game, outside}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        // The file reached through ../keep must survive, while the cache subfolder x and the games
        // folder under the files folder are removed.
        call("deleteAppFileDir", "'../keep'");
        call("deleteAppCacheDir", "'x'");
        call("deleteEgretGameCache", "null");
        assertFalse(cached.exists() || game.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void rotationFollowsSensorWhileSwitchedOn() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // setup registered one listener, which setAutoRotation removes and adds back.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        call("setAutoRotation", "false");
        assertEquals(0, shadowOf(sensors).getListeners().size());
        call("setAutoRotation", "true");
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // The same six readings of 270 degrees are fed each time. With switching off, the
        // requested orientation stays unspecified; with it on, it becomes landscape.
        call("switchAutoRotate", "'off'");
        for (int i = 0; i < 6; i++) {
            activity.orientoinListener.onOrientationChanged(270);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        call("switchAutoRotate", "'on'");
        for (int i = 0; i < 6; i++) {
            activity.orientoinListener.onOrientationChanged(270);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void opensPagesAndAppsAndScanIsNotSupported() {
        call("openWeb", "'https://example.com/a'");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        call("open4399bbs", "'https://example.com/bbs'");
        assertEquals("https://example.com/bbs", started().getDataString());

        // stayInOtherApp true adds FLAG_ACTIVITY_NEW_TASK to the started intent.
        assertEquals(answer("startActivity", true), call("startActivity", "{url:'app://x',stayInOtherApp:true}"));
        assertTrue((started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(answer("startActivity", false), call("startActivity", "{url:'app://x',stayInOtherApp:false}"));
        assertEquals("跳转失败", toast());

        call("scanQRCode", "null");
        // QR scanning is not supported, and the toast names the 4399 API.
        assertEquals("not supported: " + SpecialApi4399.API_4399LoginByQRCodeFunc, toast());
    }

    @Test
    public void systemShareAndSaveImage() {
        call("yeer_shareText", "{content:'t'}");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent that the chooser wraps.
        assertEquals("t", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The reply carries the saved path, which ends in dirName/fileName, and a toast reports
        // where the image was saved.
        String saved = call("yeer_saveBitmpToFile", "{data:'zik0zj',width:1,height:1,dirName:'d',fileName:'f.png',picEncode:'png'}");
        assertTrue(saved, saved.contains("/d/f.png"));
        assertTrue(toast().startsWith("保存到 "));
    }

    @Test
    public void buglyTagsCrashReports() {
        // Each bugly call is checked against CrashReport: key-value user data, a map of user data,
        // the scene tag and the user id.
        call("bugly_putUserData", "{key:'k',value:'v'}");
        call("bugly_setUserData", "{a:'1'}");
        call("bugly_setUserSceneTag", "3");
        call("bugly_setUserId", "'u9'");
        assertEquals("v", CrashReport.getUserData(activity, "k"));
        assertEquals("1", CrashReport.getUserData(activity, "a"));
        assertEquals(3, CrashReport.getUserSceneTagId(activity));
        assertEquals("u9", CrashReport.getUserId());
    }

    @Test
    public void customEventReachesLogServer() throws Exception {
        call("fn_uploadBuryingPoint", "{eventName:'open_shop',obj:{shop:3}}");
        await(requests, "eventname=open_shop");
    }

    @Test
    public void passthroughAndFourThreeNineNineCallsAnswerNotSupported() {
        // An unknown passthrough method calls onCallback f with code 1 and the params echoed back,
        // then the call answers true.
        assertEquals("{'callbackId':'f','data':{'code':1,'data':{'a':'1','b':'2'},'msg':'not supported: nope'},'err':''}\n" + answer("fn_invoke", true),
                call("fn_invoke", "{method:'nope',params:{a:'1',b:'2'},cbData:{onCallback:'f'}}"));
        // getKeys picks which params are echoed: b keeps its value 2, c is missing and becomes
        // empty, and a is left out.
        assertEquals("{'callbackId':'f','data':{'code':1,'data':{'b':'2','c':''},'msg':'not supported: nope'},'err':''}\n" + answer("fn_special_invoke", true),
                call("fn_special_invoke", "{method:'nope',params:{a:'1',b:'2'},getKeys:{b:1,c:1},cbData:{onCallback:'f'}}"));
        assertEquals("{'callbackId':'f','data':{'code':1,'msg':'not supported: 4399_getSenselessAccount'},'err':''}\n" + answer("fn_special_getSenselessAccount", true),
                call("fn_special_getSenselessAccount", "{cbData:{onCallback:'f'}}"));
        // Calls that need 4399 APIs answer through their failure callback id f, or answer with no
        // data at all.
        assertEquals("{'callbackId':'f','data':'can not find 4399 support API'}\n" + answer("fn_bindPhone", null),
                call("fn_bindPhone", "{onPhoneBindResult:{onFailed:'f'}}"));
        assertEquals("{'callbackId':'f'}\n" + answer("fn_get4399hzState", null), call("fn_get4399hzState", "{cbData:{onFailed:'f'}}"));
        assertEquals(answer("fn_special_isSurportApi", false), call("fn_special_isSurportApi", "'4399hz_bindPhone'"));
        assertEquals(answer("fn_checkBindPhoneState", "''"), call("fn_checkBindPhoneState", "{onCheckPhoneBindState:'f'}"));
        assertEquals(answer("fn_reportViolation", null), call("fn_reportViolation", "{reportDetail:{reportUserId:'1'}}"));
        assertEquals(answer("fn_startWeChat", null), call("fn_startWeChat", "{groupName:'g',cbData:{onFailed:'f'}}"));
        assertEquals(answer("fn_startWeiBo", null), call("fn_startWeiBo", "{uid:'u',cbData:{onFailed:'f'}}"));
        // Direct pay is not supported: onFail f gets the reason, and the call still answers an
        // empty string.
        assertEquals("{'callbackId':'f','data':'not supported: djPay','err':''}\n" + answer("fn_djOpenPay", "''"),
                call("fn_djOpenPay", "{product:{productId:'p',rate:10},cbData:{onFail:'f'}}"));
        // The forced game update fails here, and that failure is expected in the log.
        assertEquals(answer("fn_taptap_updateGame", null), call("fn_taptap_updateGame", "null"));
        assertTrue(ShadowLog.getLogs().toString().contains("跳转taptap强更失败"));
    }

    @Test
    public void socialShareToInstalledAppsAndThroughDialog() {
        // With no share app installed the list is empty; installing the com.tencent.mm package
        // makes wechat appear in it.
        assertEquals(answer("fn_getShareSurportList", "[]"), call("fn_getShareSurportList", "null"));
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        assertEquals(answer("fn_getShareSurportList", "['wechat']"), call("fn_getShareSurportList", "null"));

        // The template ends with shareTo:, so each call appends the target and the closing brace.
        String share = "{user:{uid:'u1'},shareData:{text:'hi'},shareType:'txt',cbData:{onSucceed:'s',onFail:'f',onCancel:'x',"
                + "onShareDialogShow:'d',onShareDialogClick:'k',onShareDialogCancel:'n'},shareList:['qq','wechat'],shareTo:";
        // The payload each share callback receives: the user's uid, the text, and the share type.
        String item = "'data':{'uid':'u1','text':'hi','type':'txt'},'err':''}\n";
        assertEquals("{'callbackId':'s'," + item + answer("fn_shareTo", "''"), call("fn_shareTo", share + "'wechat'}"));
        Intent send = started();
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享成功", toast());
        // qq is in shareList but not installed, so onFail f fires and the toast names the missing
        // target.
        assertEquals("{'callbackId':'f'," + item + answer("fn_shareTo", "''"), call("fn_shareTo", share + "'qq'}"));
        assertEquals("分享失败 not installed: qq", toast());

        // yeer_list fires onShareDialogShow d and shows a dialog listing only the installed
        // targets from shareList, so it has one item, wechat.
        assertEquals("{'callbackId':'d'," + item + answer("fn_shareTo", "''"), call("fn_shareTo", share + "'yeer_list'}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("com.tencent.mm", started().getPackage());
        // Cancelling the yeer_all dialog ends in the cancel toast.
        call("fn_shareTo", share + "'yeer_all'}");
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享取消", toast());
        // The share type gif is rejected with an error string, before any share data is used.
        assertEquals(answer("fn_shareTo", "'error share type'"), call("fn_shareTo", "{shareType:'gif',shareData:{}}"));
        // An image share writes the image to the external cache as __temp_share_img_.jpg and sends
        // it through the app's FileProvider authority under fn_share.
        call("fn_shareTo", "{user:{},cbData:{},shareType:'img',shareTo:'wechat',shareData:{imgBase64:'" + PNG + "'}}");
        send = started();
        assertEquals("image/*", send.getType());
        assertEquals("content://org.egret.launcher.king4399.fn.fileprovider/fn_share/__temp_share_img_.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(activity.getExternalCacheDir(), "__temp_share_img_.jpg").length() > 0);
    }

    @Test
    public void permissionAnswerComesThroughActivity() {
        final List<Object> answers = new ArrayList<Object>();
        FN.ins.requestPermission("t", "m", "no", "ok", Manifest.permission.CAMERA, new FN.CallBackHandler() {
            @Override
            public void callback(Object object) {
                answers.add(object);
            }
        });
        // The positive button of the explanation dialog leads to the system request. The granted
        // result is then fed back through the activity, which delivers true to the callback.
        click(DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[true]", answers.toString());
    }
}
