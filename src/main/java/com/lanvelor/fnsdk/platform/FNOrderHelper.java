/*
 * Posts the game id, platform id and order id to the order-state URL asynchronously, then parses
 * the reply on the main thread and hands its status and message to the caller. VivoUnionHelper
 * uses this to decide whether a missed vivo order is paid.
 */
package com.lanvelor.fnsdk.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;

/**
 * Asks the FN order server for an order's state.
 */
public class FNOrderHelper {
    /** The order-state query; answers {"status":0} for a paid order, another status and "msg" else. */
    public static String URL_ORDER_STATE = "https://fnorder.example/api/order/state";

    public interface QueryOrderCallBack {
        void onCallBack(int status, String errMsg);
    }

    /**
     * The callback runs on the main thread; a failed request or a reply without a status gives -1.
     */
    public static void queryOrderState(Context context, String cpOrderNumber, final QueryOrderCallBack callBack) {
        FNHttp.create().url(URL_ORDER_STATE).method("POST")
                .addParam("fngid", FNConfig.fn_gameId)
                .addParam("fnpid", FNConfig.fn_platformId)
                .addParam("order_id", cpOrderNumber)
                .afterRequestAsync(new FNHttpAfterRequestListener() {
                    @Override
                    public FNHttpResponse afterRequest(final FNHttpResponse response) {
                        // Parsing and the callback are posted to the main looper, so the caller
                        // runs on the main thread as documented.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                int status = -1;
                                String msg = response.msg;
                                try {
                                    // For a failed request, null is parsed and getInteger then
                                    // throws; a reply without a status unboxes null and throws
                                    // too. Both cases are caught, which leaves status at -1 and
                                    // the message at the request's own message.
                                    JSONObject reply = JSON.parseObject(response.code == 1 ? response.data : null);
                                    status = reply.getInteger("status");
                                    msg = reply.getString("msg");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                callBack.onCallBack(status, msg);
                            }
                        });
                        // The response is passed on unchanged.
                        return response;
                    }
                }).exec(context);
    }
}
