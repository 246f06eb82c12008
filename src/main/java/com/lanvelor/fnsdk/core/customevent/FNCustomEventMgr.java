/*
 * Records custom analytics events and hands them to FNLog2Manager for sending. A lazily created
 * singleton initializes once from a Context: it starts the launch clock, fills the static
 * ChannelEnv fields, restores or creates a persistent random device id, and builds a
 * CustomLogControl that can filter events using server config. Each logEvent overload first tries
 * ensureInit and then joins the values. When a "_succ", "_fail" or "_cancel" event follows an
 * "_start" event with the same prefix, it appends the elapsed time. The result then passes through
 * the filter before it is sent.
 */
package com.lanvelor.fnsdk.core.customevent;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.BgpMgr;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.http.FNIHttpListener;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.lanvelor.fnsdk.core.util.ApkUtil;
import com.lanvelor.fnsdk.core.util.PhoneUtils;
import com.lanvelor.fnsdk.core.util.StringUtil;
import com.lanvelor.fnsdk.core.util.common.sharepref.SharePrefGet;
import com.lanvelor.fnsdk.core.util.common.sharepref.SharePrefSet;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.lanvelor.fnsdk.platform.FNConfig;

import java.util.HashMap;

// 自定义事件统计
public class FNCustomEventMgr {

    /**
     * Null until init runs, and while it is null every event is let through.
     */
    private CustomLogControl logControl; // 日志控制
    /**
     * Maps each "_start" event name to the millisecond time it was logged. It is created in init,
     * so events logged before init get no timing.
     */
    private HashMap<String, Long> startTimes; // 计时开始的时间

    /**
     * Cached copy of the device id that getRandDid also keeps in shared preferences.
     */
    private String randomDid;
    private boolean initialized = false;

    /**
     * Wall-clock milliseconds at launch, or -1 until setLauncherStartTime records it.
     */
    private long launcherStartTime = -1; // 游戏启动时间

    private static FNCustomEventMgr instance = null;

    public static FNCustomEventMgr getInstance() {
        if (instance == null) {
            synchronized (FNCustomEventMgr.class) {
                if (instance == null) {
                    instance = new FNCustomEventMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true without asking the filter when init has not built logControl yet.
     */
    public boolean checkNeedPostEvent(String event, String val) {
        return logControl != null ? logControl.checkNeedPost(event, val) : true;
    }

    /**
     * 获取游戏启动到现在的时间
     */
    private long getTimeSinceLaunch() {
        // Returns -1 when the start was never set or the clock now reads at or before it, so
        // callers treat non-positive as unknown.
        if (launcherStartTime > 0 && System.currentTimeMillis() > launcherStartTime) {
            return System.currentTimeMillis() - launcherStartTime;
        }
        return -1;
    }

    /**
     * 获取启动到当前的时间
     */
    public String getOnlineTime() {
        long delTime = getTimeSinceLaunch();

        if (delTime > 0) {
            // Each unit but seconds is used only above twice its size, so its values stay at or
            // above 2.00, e.g. 3 hours prints "3.00hour" and 90 minutes prints "90.00min".
            if (delTime > 2 * 24 * 60 * 60 * 1000) {
                return String.format("%.2fday", delTime / (24 * 60 * 60 * 1000f));
            } else if (delTime > 2 * 60 * 60 * 1000) {
                return String.format("%.2fhour", delTime / (60 * 60 * 1000f));
            } else if (delTime > 2 * 60 * 1000) {
                return String.format("%.2fmin", delTime / (60 * 1000f));
            } else {
                return String.format("%.2fs", delTime / 1000f);
            }
        }

        // Also returned when exactly zero milliseconds have passed.
        return "-1";
    }

    /**
     * 设备标识符
     */
    public String getRandDid(Context context) {
        // The id is looked up in the field first, then in shared preferences, and only then
        // generated, so one install keeps the same id across runs.
        if (TextUtils.isEmpty(randomDid)) {
            randomDid = SharePrefGet.getStringParam(context, "fn_before_init", "fn_random_did", "");

            if (!TextUtils.isEmpty(randomDid)) {
                return randomDid;
            }

            String randStr = StringUtil.getRandomString(8);
            // When any device field is set, the middle eight characters are the first four and
            // last four characters of the hash of brand, model and screen, not random ones. A null
            // field joins as the text "null".
            if (!TextUtils.isEmpty(ChannelEnv.phoneBrand) || !TextUtils.isEmpty(ChannelEnv.deviceName) || !TextUtils.isEmpty(ChannelEnv.screen)) {
                String tmpRand = ChannelEnv.phoneBrand + ChannelEnv.deviceName + ChannelEnv.screen;
                tmpRand = SsjjFNUtility.md5(tmpRand);
                randStr = tmpRand.substring(0, 4) + tmpRand.substring(tmpRand.length() - 4);
            }

            // The id is "I", then the current milliseconds, the eight characters above and ten
            // random characters. With a 13-digit time that gives 1 + 13 + 8 + 10 = 32 characters.
            randomDid = "I" + System.currentTimeMillis() + randStr + StringUtil.getRandomString(10);
            SharePrefSet.setStringParam(context, "fn_before_init", "fn_random_did", randomDid);
        }

        return randomDid;
    }

    /**
     * 需要初始化
     */
    private void ensureInit() {
        // Retried on every logging call until it succeeds. Without an Activity from FNSDK it only
        // logs an error and leaves the manager uninitialized, and any exception thrown during init
        // is swallowed.
        if (!initialized) {
            try {
                Activity context = FNSDK.getActivity();
                if (context != null) {
                    init(context);
                } else {
                    LogUtil.e("还未调用蜂鸟初始化接口，context is null");
                }
            } catch (Throwable e) {
            }
        }
    }

    public void init(Context context) {
        if (!initialized) {
            // Runs first so the online time counts from here, unless setLauncherStartTime was
            // already called earlier.
            setLauncherStartTime();
            LogUtil.init(context);
            BgpMgr.init(context);
            SsjjFNLang.checkNeedHideUrl();

            // Must come before getRandDid, because the device-id hash uses the brand, model and
            // screen filled here.
            fillChannelEnv(context);

            // 初始化随机did
            getRandDid(context);

            FNLog2Manager.getInstance().initStart(context);

            // 日志控制
            logControl = new CustomLogControl(context);

            initialized = true;

            startTimes = new HashMap<String, Long>();
        }
    }

    /**
     * 根据服务器下发的配置来控制自定义事件的日志记录
     */
    public void loadCustomConfig(String config) {
        // Ignored before init, since no filter exists yet to take the config.
        if (null != logControl) {
            logControl.parseSerConfig(config);
        }
    }

    /**
     * 事件统计入口
     */
    public void logEvent(final CustomEventName event) {
        ensureInit();
        // Passes a single empty value so the varargs overload is chosen. The nested ensureInit
        // calls return at once after the first one succeeds.
        logEvent(event, "");
    }

    public void logEvent(final CustomEventName event, FNIHttpListener listener) {
        ensureInit();
        logEvent(event, listener, "");
    }

    public void logEvent(final CustomEventName eventName, final String... eventValues) {
        ensureInit();
        // A null listener is passed on to FNLog2Manager.
        logEvent(eventName, null, eventValues);
    }

    public void logEvent(final CustomEventName eventName, FNIHttpListener listener, final String... eventValues) {
        ensureInit();
        String value = CustomEventValueUtils.getEventValue(eventValues);
        // Timing runs before sendEvent's filter, so a start time is stored or used up even when
        // the event itself is not posted.
        String timingValue = getEventTimingValue(eventName);

        if (!TextUtils.isEmpty(timingValue)) {
            // For example, joined values "a" and timing text "t" give "a|t".
            value += "|" + timingValue;
        }

        // Every event goes out under the GAME_LAUNCH category, with its own name in "eventname".
        sendEvent(CustomEvent.GAME_LAUNCH, eventName, value, listener);
    }

    private void sendEvent(CustomEvent event, CustomEventName eventName, String value, FNIHttpListener listener) {
        // The filter sees the event name and the full joined value, timing included.
        if (!checkNeedPostEvent(eventName.value(), value)) {
            return;
        }
        try {
            SsjjFNParams params = new SsjjFNParams();
            params.put("event", event.value());
            params.put("eventname", eventName.value());
            params.put("eventvalue", value);

            FNLog2Manager.getInstance().logCustomEvent(event.value(), params, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String readMetaData(Context ctx, String key) {
        String data = "";
        // Returns "" for an empty key or when the lookup throws. Otherwise it returns what
        // metaData holds for the key, which Bundle.getString gives as null when the key is absent.
        if (!TextUtils.isEmpty(key)) {
            try {
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                data = appInfo.metaData.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private void fillChannelEnv(Context context) {
        // Fills the static ChannelEnv fields from FNConfig, manifest meta-data, the package and
        // the device.
        ChannelEnv.fnpid = FNConfig.fn_platformId;
        ChannelEnv.fnptag = FNConfig.fn_platformTag;
        ChannelEnv.fngid = FNConfig.fn_gameId;

        ChannelEnv.pkg = context.getPackageName();

        ChannelEnv.projectId = readMetaData(context, "fnweb_projectid");
        ChannelEnv.fngtag = readMetaData(context, "com.lanvelor.fnsdk.FNGTAG");
        ChannelEnv.fnchannel = readMetaData(context, "com.lanvelor.fnsdk.PLAT_CHANNEL");
        ChannelEnv.buildTime = readMetaData(context, "com.lanvelor.fnsdk.FNBUILDID");

        ChannelEnv.appVer = ApkUtil.getAppVersion(context);

        ChannelEnv.screen = PhoneUtils.getPhonePixels(context);

        // A null model or OS release becomes "", so later string joins do not contain "null".
        ChannelEnv.deviceName = Build.MODEL == null ? "" : Build.MODEL;
        ChannelEnv.appName = ApkUtil.getAppName(context);
        ChannelEnv.sdkVer = "3.1.8.62.2";

        ChannelEnv.osVer = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        ChannelEnv.phoneBrand = ApkUtil.getPhoneBrand();

        // Kept if already set; otherwise it becomes the current milliseconds plus seven random
        // characters.
        if (TextUtils.isEmpty(ChannelEnv.rid)) {
            ChannelEnv.rid = System.currentTimeMillis() + StringUtil.getRandomString(7);
        }
    }


    public void setLauncherStartTime() {
        // Only the first call records a time, and later calls, including the one in init, keep it.
        if (launcherStartTime <= 0) {
            launcherStartTime = System.currentTimeMillis();
        }
    }

    // 事件统计计时功能
    private String getEventTimingValue(final CustomEventName eventName) {
        String value = "";
        // Stores the current time under the full name, replacing any earlier start that was never
        // matched.
        if (eventName.value().endsWith("_start")) {
            if (null != startTimes) {
                startTimes.put(eventName.value(), System.currentTimeMillis());
            }

        } else if (eventName.value().endsWith("_succ")
                || eventName.value().endsWith("_fail")
                || eventName.value().endsWith("_cancel")) {
            // For example, "login_succ" gives flagPos 5 and the start key "login_start". The entry
            // is removed, so a second "login_succ" gets no timing.
            int flagPos = eventName.value().lastIndexOf("_");
            String startTag = eventName.value().substring(0, flagPos) + "_start";
            if (null != startTimes && startTimes.containsKey(startTag)) {
                Long startTm = startTimes.get(startTag);
                startTimes.remove(startTag);

                Long localTm = System.currentTimeMillis() - startTm;
                // Elapsed milliseconds: a start at 1000 and an end at 3500 give "2500" under
                // "invoke_time".
                value = CustomEventValueUtils.getElementValue("invoke_time", localTm + "");
            }
        }

        return value;
    }

}
