/*
 * Stand-in for the vivo union SDK (sign-in, billing, channel and role services), which can't be had
 * here. It signs in the account it was given and cancels when there is none; pay answers unpaid
 * unless payPaid is set; the licence check always refuses; paid orders stay "missed" until reported
 * complete.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VivoUnionSDK {
    /** The vivo account that login signs in; none (null openId) cancels. */
    public static String accountName, accountOpenId, accountToken;
    /** The channel string of this install. */
    public static String channelInfo = "";
    /** The real-name age of the account; below 0 the lookup fails. */
    public static int realNameAge = -1;
    /** Set only by a test's own call: pay then answers paid. */
    public static boolean payPaid;
    /** The last role reported. */
    public static VivoRoleInfo reportedRole;

    private static VivoAccountCallback accountCallback;
    /** Paid orders not yet reported complete: openId, cp order number, transaction number. */
    private static final List<String[]> missOrders = new ArrayList<String[]>();

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void login(Activity activity) {
        if (accountOpenId == null) {
            accountCallback.onVivoAccountLoginCancel();
        } else {
            accountCallback.onVivoAccountLogin(accountName, accountOpenId, accountToken);
        }
    }

    /** The user signs out in vivo's own window. */
    public static void logout() {
        if (accountCallback != null) {
            accountCallback.onVivoAccountLogout(0);
        }
    }

    public static void getChannelInfo(ChannelInfoCallback callback) {
        callback.onReadResult(channelInfo == null ? "" : channelInfo);
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        String transNo = "";
        if (payPaid) {
            transNo = "T" + System.nanoTime();
            missOrders.add(new String[]{accountOpenId, payInfo.getCpOrderNumber(), transNo});
        }
        callback.onVivoPayResult(payPaid ? 0 : -1, new OrderResultInfo(payInfo.getCpOrderNumber(), transNo));
    }

    public static void reportOrderComplete(List<String> transNos, boolean isMissOrder) {
        Iterator<String[]> it = missOrders.iterator();
        while (it.hasNext()) {
            if (transNos.contains(it.next()[2])) {
                it.remove();
            }
        }
    }

    /** Answers each paid order of the account that was not reported complete. */
    public static void queryMissOrderResult(String openId, VivoPayCallback callback) {
        for (String[] order : new ArrayList<String[]>(missOrders)) {
            if (order[0] != null && order[0].equals(openId)) {
                callback.onVivoPayResult(0, new OrderResultInfo(order[1], order[2]));
            }
        }
    }

    public static void getRealNameInfo(Activity activity, VivoRealNameInfoCallback callback) {
        if (realNameAge < 0) {
            callback.onGetRealNameInfoFailed();
        } else {
            callback.onGetRealNameInfoSucc(true, realNameAge);
        }
    }

    public static void doAuthentication(AuthenticCallback callback, Activity activity, String publicKey) {
        callback.verifyFailed(-1);
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity).setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                }).show();
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        reportedRole = roleInfo;
    }
}
