/*
 * Bridges a script engine to FNSDK. invoke turns the JSON parameter text into an FNParam and calls
 * FNSDK; it returns any answer given before the call returns, and later answers go to the Invoker
 * set by setInvoker. init starts SsjjFNSDK on the foreground activity and sends its result to both
 * the FNBack and the Invoker. message builds the JSON envelope that every answer uses.
 */
package com.lanvelor.fnsdk.unity.sdk;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The SDK as a script engine's bridge sees it: calls by API name with JSON text, and each answer
 * that comes after the call returns is handed to the invoker as JSON text
 * {"_api_", "code" (1 = success), "msg", "data"}.
 */
public class FNSDKUnityImpl {

    /** Hands an answer to the engine's script side. */
    public interface Invoker {
        void invoke(String message);
    }

    private static final FNSDKUnityImpl instance = new FNSDKUnityImpl();

    private Invoker invoker;

    public static FNSDKUnityImpl getInstance() {
        return instance;
    }

    public void setInvoker(Invoker invoker) {
        this.invoker = invoker;
    }

    public void init(FNParam param, final FNBack back) {
        SsjjFNSDK.getInstance().init(currentActivity(), new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                answer(1, "init succeed");
            }

            @Override
            public void onFailed(String msg) {
                answer(0, msg);
            }

            // back may be null; the invoker is told in every case, under the API name "init".
            private void answer(int code, String msg) {
                FNParam result = new FNParam();
                if (back != null) {
                    back.onBack(code, msg, result);
                }
                send(message("init", code, msg, result));
            }
        });
    }

    /**
     * Answers given while the call runs are returned; later ones go to the invoker.
     */
    public String invoke(final String api, String param) {
        // One-element arrays let the callback, which may run on another thread, share the answer
        // and the returned flag; both are read and written under the lock on sync.
        final String[] sync = new String[1];
        final boolean[] returned = new boolean[1];
        FNParam p = param == null || param.length() == 0 ? new FNParam() : new FNParam(param);
        FNSDK.invoke(api, p, new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam result) {
                String message = message(api, code, msg, result);
                synchronized (sync) {
                    // Before the call returns, the answer is kept as the return value; a second
                    // early answer replaces the first.
                    if (!returned[0]) {
                        sync[0] = message;
                        return;
                    }
                }
                // After the return, for example when a callback fires seconds later, the answer is
                // pushed to the invoker instead.
                send(message);
            }
        });
        synchronized (sync) {
            returned[0] = true;
            // With no early answer the caller gets an empty string and must wait for the invoker.
            return sync[0] == null ? "" : sync[0];
        }
    }

    public boolean isSupport(String api) {
        return SsjjFNSDK.getInstance().isSurportFunc(api);
    }

    private void send(String message) {
        if (invoker != null) {
            invoker.invoke(message);
        }
    }

    private static String message(String api, int code, String msg, FNParam result) {
        JSONObject message = new JSONObject();
        message.put("_api_", api);
        message.put("code", code);
        message.put("msg", msg);
        // data is the result's JSON parsed back into an object, so it nests as an object rather
        // than as text; a null result gives null data.
        message.put("data", result == null ? null : JSON.parseObject(result.toString()));
        return message.toJSONString();
    }

    /**
     * The engine's activity in front: the running activity that is not paused.
     */
    private static Activity currentActivity() {
        // Reads the framework's hidden ActivityThread.mActivities by reflection and returns the
        // first record, in the map's order, that is not paused.
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                Field activity = record.getClass().getDeclaredField("activity");
                paused.setAccessible(true);
                activity.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    return (Activity) activity.get(record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When every record is paused or the reflection fails, the SDK's own activity is used.
        return FNSDK.getActivity();
    }
}
