package com.lanvelor.fnsdk.laya.sdk;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.unity.sdk.FNSDKUnityImpl;

import java.lang.reflect.Method;

/**
 * @ClassName FNSDKLaya
 * @Description laya
 */
public class FNSDKLaya {

    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so every later
     * call tries the reflection again.
     */
    private static Method mRunJS;

    protected static void callLaya(String message) {
        if (mRunJS == null) {
            // Resolve the Laya JS bridge once by reflection
            try {
                Class<?> conchJNI = Class.forName("layaair.game.browser.ConchJNI");
                mRunJS = conchJNI.getMethod("RunJS", String.class);
            } catch (Exception e) {
                LogUtil.e("get call laya method fail");
                e.printStackTrace();
            }
        }
        // When the bridge class is absent the message is silently dropped after logging.
        if (mRunJS != null) {
            try {
                if (message == null) {
                    message = "";
                }
                // The message is spliced into a JS call expression without quoting, so it must
                // already be a valid JS argument; null becomes an empty call with no argument.
                message = "onCallbackFNSDK(" + message + ")";
                mRunJS.invoke(null, message);
            } catch (Exception e) {
                LogUtil.e("call to laya js exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化
     * @param param 参数
     * @param result 回调
     */
    public static void init(FNParam param, FNBack result) {
        // The invoker must be installed before init so callbacks from init are routed back to
        // Laya.
        FNSDKUnityImpl.getInstance().setInvoker(new FNLayaInvoker());
        FNSDKUnityImpl.getInstance().init(param, result);
    }

    /**
     * 反射接口
     * @param param 参数
     * @return 返回的结果
     */
    public static String invoke(String param) {
        FNParam p = new FNParam(param);
        // The API name is read from the "_api_" key of the same parameter string, and the whole
        // string is still passed on unchanged.
        return invoke(p.get("_api_", ""), param);
    }

    /**
     * 反射接口
     * @param api 方法
     * @param param 参数
     * @return 返回的结果
     */
    public static String invoke(String api, String param) {
        return FNSDKUnityImpl.getInstance().invoke(api, param);
    }

    /**
     * 是否支持接口
     * @param api 是否支持方法
     * @return 是否支持
     */
    public static boolean isSupport(String api) {
        return FNSDKUnityImpl.getInstance().isSupport(api);
    }
}
