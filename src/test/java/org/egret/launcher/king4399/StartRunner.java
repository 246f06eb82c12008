/*
 * Runs MainActivity under Robolectric as a scripted session. A MockWebServer records every
 * request, and the SDK URL fields are pointed at it before the activity is built. Each script line
 * then enters through the launcher's callFromGame and is followed by settle. settle runs the main
 * looper and prints only the toasts, dialogs and started activities that appeared since its
 * previous call. The two counters carry that position from one settle to the next through the
 * single run.
 */
package org.egret.launcher.king4399;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lanvelor.common.bgp2.flow.BgpAdapterImpl;
import com.lanvelor.common.bgp2.flow.BgpClientProxy;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.platform.FNOrderHelper;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import yeer.share.ShareMgrTest;

/**
 * The start (not part of the test run): plays the host. Launches MainActivity with the Egret and
 * vivo stand-ins (signed in as "player"), points the servers at a local one that answers "{}",
 * feeds each line of the file
 * named by -Dcalls to runtime_asyncCall as the game would, and prints what the app sends to the
 * game, the servers and the user (toasts, dialogs, started activities).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = ShareMgrTest.FileSourceDecoder.class)
public class StartRunner {
    /**
     * Toast total already reported; settle compares ShadowToast's running count against it.
     */
    private int toasts;
    /**
     * Index into ShadowDialog's shown list of the next dialog to print; it only grows.
     */
    private int dialogs;

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is logged with its body decoded as UTF-8 and answered with an
                // empty JSON object and the default 200 status.
                System.out.println("to server: " + request.getPath() + " " + request.getBody().readUtf8());
                return new MockResponse().setBody("{}");
            }
        });
        // Starting binds a local port; the URLs below are built from it.
        server.start();
        // These static fields are overwritten before the activity is built, so the code it starts
        // sees the local server instead of their preset values.
        SsjjFNLang.URL_LOG = server.url("/log").toString();
        SsjjFNLang.URL_UPDATE = server.url("/update").toString();
        SsjjFNLang.URL_ORDER = server.url("/order").toString();
        BgpClientProxy.LOG_URL = server.url("/apm").toString();
        BgpAdapterImpl.HTTPDNS_URL = server.url("/httpdns").toString();
        FNOrderHelper.URL_ORDER_STATE = server.url("/state").toString();
        // A non-null openId makes the vivo stub's login report a sign-in instead of a cancel.
        VivoUnionSDK.accountName = "player";
        VivoUnionSDK.accountOpenId = "vivo-open-1";
        VivoUnionSDK.accountToken = "token-1";

        // setup() takes the activity through create, start and resume before any script line runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sticky, so a receiver for battery changes registered later still gets level 80.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        settle(activity);
        // The system property calls must name a readable UTF-8 file; when it is unset,
        // Paths.get(null) throws a NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Only a # in the first column marks a comment, so an indented # line is still sent,
            // untrimmed.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("\nfrom game: " + line);
                // If nothing is registered under runtime_asyncCall, the runtime stub only prints
                // "no native interface".
                activity.launcher.callFromGame("runtime_asyncCall", line);
                settle(activity);
            }
        }
        server.shutdown();
    }

    /** Lets background answers arrive, then prints what the host shows. */
    private void settle(MainActivity activity) throws InterruptedException {
        // Twenty rounds of 20 ms (about 400 ms) give background threads time to post to the main
        // looper. A reply posted later appears under the next line's output.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the newest toast's text is printed. With the counter at 1 and a total of 3, only
        // the third toast prints and the counter becomes 3.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                // Items are printed only when the alert has a list view; title, message and both
                // button texts are always printed.
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | "
                        + (alert.getListView() == null ? "" : Arrays.toString(shadowOf(alert).getItems())) + " | " + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + " / " + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            } else {
                System.out.println("dialog: " + dialog);
            }
        }
        Intent intent;
        // getNextStartedActivity removes the intent it returns, so this loop drains the queue.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // For a chooser, EXTRA_INTENT holds the wrapped intent, printed after "of"; other
            // intents print alone.
            Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity started: " + intent.toUri(0) + (chosen == null ? "" : " of " + chosen.toUri(0)));
        }
    }
}
