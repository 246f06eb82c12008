package com.lanvelor.fnsdk.platform;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Collections;

/**
 * Completes vivo orders: a paid order is reported complete to vivo, and the orders vivo still
 * holds as paid but not complete are checked with the FN order server.
 */
public class VivoUnionHelper {
    public static void reportOrderComplete(String transNo, boolean isMissOrder) {
        // One transaction per call; isMissOrder marks an order found by the miss-order query.
        VivoUnionSDK.reportOrderComplete(Collections.singletonList(transNo), isMissOrder);
    }

    public static void queryMissOrderResult(String openId) {
        VivoUnionSDK.queryMissOrderResult(openId, new VivoPayCallback() {
            @Override
            public void onVivoPayResult(int result, final OrderResultInfo info) {
                // Each order vivo returns is checked with the FN order server by its cp order
                // number.
                FNOrderHelper.queryOrderState(SsjjFNSDK.getInstance().getActivity(), info.getCpOrderNumber(), new FNOrderHelper.QueryOrderCallBack() {
                    @Override
                    public void onCallBack(int status, String errMsg) {
                        // Only an order the FN server reports as paid is completed; others are
                        // left as they are.
                        if (status == 0) {
                            reportOrderComplete(info.getTransNo(), true);
                        }
                    }
                });
            }
        });
    }
}
