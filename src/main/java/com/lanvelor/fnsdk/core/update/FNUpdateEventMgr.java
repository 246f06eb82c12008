/*
 * Records each step of the update flow as an analytics event. logEvent puts the time since the
 * last setEventStartTime call first, then the caller's value, then the device identifiers. It
 * sends the joined value to FNLog2Manager under the single "fn_update" event, with the chosen
 * event name as "eventname". The start time is singleton state shared by all callers, so the
 * update flow calls setEventStartTime when a check begins; until then the elapsed field reads "0".
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.customevent.CustomEventValueUtils;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;

public class FNUpdateEventMgr {
    public static final String ELE_KEY_ERR = "err";
    public static final String ELE_KEY_ACTION = "action";
    public static final String ELE_KEY_SPENT_TIME = "use_time";

    private static FNUpdateEventMgr instance;

    /**
     * Only one category exists, so every event goes out as "fn_update".
     */
    public enum Event {
        FN_UPDATE("fn_update"),  //记录更新相关功能点

        ;

        private String label = "";
        Event(String label) {
            this.label = label;
        }

        public String value() {
            return this.label;
        }
    }

    /**
     * value() returns the lowercase label sent as "eventname". The label is not always the
     * constant's name: UPDATE_CF sends "update_cfg".
     */
    public enum EventName {
        UPDATE_START("update_start"),  //更新检查开始
        UPDATE_CF("update_cfg"),  //更新信息
        DOWN_ERR("down_err"),  //下载失败
        DOWN_SUCC("down_succ"),  //下载成功
        DOWN_START("down_start"),  //下载开始
        DOWN_PROGRESS("down_progress"),  //下载进度
        CHECK_ERR("check_err"),  //校验失败
        CHECK_SUCC("check_succ"),  //校验成功
        UI_ACTION("ui_action"),  //界面交互
        UPDATE_CB("update_cb"),  //更新回调
        ERR("err"),  //更新异常

        ;

        private String label = "";
        EventName(String label) {
            this.label = label;
        }

        public String value() {
            return this.label;
        }
    }

    public static FNUpdateEventMgr getInstance() {
        if(instance == null) {
            synchronized(FNUpdateEventMgr.class) {
                if(instance == null) {
                    instance = new FNUpdateEventMgr();
                }
            }
        }

        return instance;
    }

    /**
     * Epoch milliseconds of the last setEventStartTime call; 0 means no start has been recorded
     * yet.
     */
    private long eventStartTime;

    /**
     * Picks the unit by strict thresholds: 5,000 ms gives "5.00s", 90,000 ms gives "1.50min", and
     * exactly 60,000 ms stays "60.00s". String.format uses the default locale, so the decimal mark
     * may be a comma.
     */
    private String formatElapsedTime() {
        if (eventStartTime > 0) {
            long elapsed = System.currentTimeMillis() - eventStartTime;
            if (elapsed > 3600 * 1000) {
                return String.format("%.2fhour", elapsed / (3600 * 1000f));
            } else if (elapsed > 60 * 1000) {
                return String.format("%.2fmin", elapsed / (60 * 1000f));
            } else {
                return String.format("%.2fs", elapsed / 1000f);
            }
        }
        return "0";
    }

    private String buildDeviceInfoValue(Context context) {
        String rid = CustomEventValueUtils.getElementValue("rid", ChannelEnv.rid);
        String build = CustomEventValueUtils.getElementValue("build_time", ChannelEnv.buildTime);
        String anid = CustomEventValueUtils.getElementValue("anid", ChannelEnv.androidId);
        String oaid = CustomEventValueUtils.getElementValue("oaid", FNInfo.getValue("oaid"));
        // Elements go out in the order build time, Android ID, oaid, rid, which is not the order
        // they are read in.
        return CustomEventValueUtils.getEventValue(build, anid, oaid, rid);
    }
    public void logEvent(Context context, EventName eventName, String eventValue) {
        String updateTime = CustomEventValueUtils.getElementValue("update_time", formatElapsedTime());
        String deviceInfo = buildDeviceInfoValue(context);
        // Joined as elapsed time, then the caller's value, then the device info; DOWN_ERR passes a
        // null caller value.
        eventValue = CustomEventValueUtils.getEventValue(updateTime, eventValue, deviceInfo);

        SsjjFNParams params = new SsjjFNParams();
        params.put("event", Event.FN_UPDATE.value());
        params.put("eventname", eventName.value());
        params.put("eventvalue", eventValue);
        // The log line prints the enum name, such as UPDATE_CF, while the sent event carries its
        // label.
        LogUtil.i("update log:" + eventName + ", eventValue:" + eventValue);
        FNLog2Manager.getInstance().logCustomEvent(Event.FN_UPDATE.value(), params);
    }

    public void setEventStartTime() {
        this.eventStartTime = System.currentTimeMillis();

    }
}
