/*
 * Hosts the game. onCreate sets up crash reporting, the Egret runtime and its JS bridge, and the
 * SDK's user listener and init, then sharing, the SQLite store and the orientation listener; the
 * later lifecycle methods forward to these or release them. SDK account, init and update results
 * reach the game as JSEvents through jsProxy. The static main holds the most recently created
 * instance.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNSpecial;
import com.lanvelor.fnsdk.core.download.FNDownloadManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.update.FNUpdateManager2;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;
import com.tencent.bugly.crashreport.CrashReport;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import yeer.share.ShareMgr;
import yeer.utils.SqliteHelper;

/**
 * The game's activity: starts the Egret runtime with the JS bridge, the FN SDK, the update check,
 * sharing, the key-value store and the orientation listener, and turns the SDK's account results
 * into events for the game.
 */
public class MainActivity extends Activity {
    /** The game's app id on Bugly, the crash-report service; a release build fills it in. */
    public static String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    static MainActivity main;

    EgretNativeAndroid launcher;
    JsProxy jsProxy;
    MyOrientoinListener orientoinListener;
    SqliteHelper sqliteHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = this;
        // Crash reporting is set up first so that crashes in the rest of startup can be reported;
        // the last argument turns Bugly's debug mode off.
        CrashReport.initCrashReport(getApplicationContext(), BUGLY_APP_ID, false);

        launcher = new EgretNativeAndroid(this);
        jsProxy = new JsProxy(this, launcher);
        jsProxy.regist();
        jsProxy.enabled = true;

        // The listener is registered before init, so it is in place for every account result the
        // SDK gives afterwards.
        SsjjFNSDK.getInstance().setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                jsProxy.dispathEvent(JSEvent.FN_LOGIN_SUCCESS, user);
            }

            @Override
            public void onLoginCancel() {
                jsProxy.dispathEvent(JSEvent.FN_LOGIN_CANCEL);
            }

            @Override
            public void onLogout() {
                // isSwitching tells an account switch apart from a plain logout; it is reset first
                // so that the next logout counts as plain.
                if (FN.ins.isSwitching) {
                    FN.ins.isSwitching = false;
                    jsProxy.dispathEvent(JSEvent.FN_SWITCH_USER);
                } else {
                    jsProxy.dispathEvent(JSEvent.FN_LOGIN_LOGOUT);
                }
            }
        });
        SsjjFNSDK.getInstance().init(this, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                // The update check runs only after a successful init; its code and message reach
                // the game as FN_CHECK_UPDATE in a map with code and msg.
                FNUpdateManager2.getInstance().checkUpdate(MainActivity.this, false, new SsjjFNListener() {
                    @Override
                    public void onCallback(int code, String msg, SsjjFNParams params) {
                        jsProxy.dispathEvent(JSEvent.FN_CHECK_UPDATE, Utils.createMap("code", code, "msg", msg));
                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                Log.e("egret", "sdk init failed: " + msg);
                // An init failure is reported to the game as a login error that carries the
                // message.
                jsProxy.dispathEvent(JSEvent.FN_LOGIN_ERROR, msg);
            }
        });
        FN.ins.init(this);
        FN.ins.initShareSdk();

        ShareMgr.ins.init(this, getPackageName() + ".share.fileprovider");
        sqliteHelper = SqliteHelper.getInstance(this, SqliteHelper.DB_VERSION);
        // The write link opened here is closed in onDestroy.
        sqliteHelper.openWriteLink();

        orientoinListener = new MyOrientoinListener(this);
        orientoinListener.enable();
        // The listener is also stored in the static Utils.curOrientoinListener and is disabled in
        // onDestroy.
        Utils.curOrientoinListener = orientoinListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // FNDownloadManager is told when the activity becomes visible and, in onStop, when it is
        // hidden.
        FNDownloadManager.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FNDownloadManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the orientation listener and the database before the activity is torn down.
        orientoinListener.disable();
        sqliteHelper.closeLink();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets the SDK see intents delivered to this already running activity.
        SsjjFNSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Completes PermissionMgr.checkPermissions; without this forward, its listener is never
        // answered after Android's dialog.
        PermissionMgr.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back shows the exit dialog instead of finishing the activity.
        FN.ins.showExitDialog(this);
    }

    void open4399bbs(String url) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Asks the 4399 QR-code login; a channel without it answers why, in a toast. */
    void goScan() {
        SsjjFNSpecial.getInstance().invoke(this, SpecialApi4399.API_4399LoginByQRCodeFunc, null, new SsjjFNListener() {
            @Override
            public void onCallback(int code, String msg, SsjjFNParams params) {
                // Only a failure is shown, as a toast with the reason; success shows nothing here.
                if (code != SsjjFNSDK.CODE_SUCCEED) {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
