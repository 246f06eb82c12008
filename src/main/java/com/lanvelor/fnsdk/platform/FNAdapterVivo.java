/*
 * Binds the SDK adapter calls to VivoUnionSDK. init registers an account callback that turns
 * platform logins into SsjjFNUser objects for the user listener, and login, the exit dialog and
 * role reporting are forwarded to the platform. Payment runs as a chain: a rate check, an order id
 * from SsjjFNLogManager, a price check, a signed VivoPayInfo, and a final order-state query that
 * decides success. The methods share mActivity, mUid and the order fields, so init or login must
 * run before callbacks that use mActivity. After login, real-name data may open anti-addiction,
 * and paid-game authentication may force a logout.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNSplashManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.vivo.unionsdk.open.AuthenticCallback;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

public class FNAdapterVivo extends SsjjFNAdapter {
    private Activity mActivity;

    private ProgressDialog mProgressDialog;
    private SsjjFNUserListener mUserListener;
    /**
     * On login both are set to the platform openId. mUid is later replaced by the uid passed to
     * logLoginFinish, while mOpenId keeps the platform id used for the missed-order query.
     */
    private String mUid, mOpenId = "";
    private SsjjFNPayListener mPayListener;

    private SsjjFNProduct mProductInfo;
    private String mCallbackInfo;//拼接后的完整的透传参数 格式：_+大区id+_+uid+SSJJ+厂商透传参数
    private String mFNSDKOrderId;//平台订单号_uid
    private String mOrderId;//提交给vivo的订单号
    /**
     * Zero means no pay call has yet passed the rate check, so the first call is never limited.
     */
    private long lastPayTime = 0;//充值时间点
    private boolean isFromVivoGame = false;//是否由vivo游戏中心跳入
    private boolean isJumpFromVivoGame = false;

    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "1";
    private String mServerId = "";
    private String mServerName = "";

    /**
     * Copies the game id, platform id and tag from FNConfigVivo into FNConfig. toUser reads
     * FNConfig.fn_platformId and fn_gameId into the login extras.
     */
    FNAdapterVivo() {
        FNConfig.fn_gameId = FNConfigVivo.fn_gameId;
        FNConfig.fn_platformId = FNConfigVivo.fn_platformId;
        FNConfig.fn_platformTag = FNConfigVivo.fn_platformTag;
    }

    @Override
    public boolean isSurportFunc(String func) {
        // Only the platform exit dialog and the delayLogYdAppOpen api are reported as supported,
        // and invoke handles just that one api name.
        return isIn(func, SsjjFNTag.FUNC_showPlatformExitDialog,"delayLogYdAppOpen");
    }

    @Override
    public void init(final Activity activity, SsjjFNInitListener initListener) {
        // Set synchronously, before the posted runnable runs.
        FNVivoApplication.mAdapter = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mActivity is first assigned here. Until this runnable or login has run, methods
                // that use it, such as showPlatformExitDialog, logLoginFinish and onNewIntent, see
                // null.
                mActivity = activity;
                SsjjFNLogManager.getInstance().logAppOpen(activity);
                SsjjFNSplashManager.showSplash(activity);

                VivoUnionSDK.registerAccountCallback(activity, new VivoAccountCallback() {
                    @Override
                    public void onVivoAccountLogin(String name, String openId, String authToken) {
                        // The platform openId serves as both ids. If no user listener is set, the
                        // login is dropped rather than queued.
                        mOpenId = openId;
                        mUid = openId;
                        if (mUserListener != null) {
                            mUserListener.onLoginSucceed(toUser(name, openId, authToken));
                        }
                    }

                    @Override
                    public void onVivoAccountLogout(int i) {
                        if (mUserListener != null) {
                            mUserListener.onLogout();
                        }
                    }

                    @Override
                    public void onVivoAccountLoginCancel() {
                        if (mUserListener != null) {
                            mUserListener.onLoginCancel();
                        }
                    }
                });

                String packageName = getPackageName(mActivity);
                // Only packages whose name contains .vivoad.vivo read the channel info, and that
                // read is only logged. getPackageName returns null on failure, and the empty check
                // covers that case.
                if (!TextUtils.isEmpty(packageName) && packageName.contains(".vivoad.vivo")) {
                    LogUtil.i("========packagename==========" + packageName);
                    setSpecialConfigForYD();
                }

                // Success is reported once registration is done. The channel read above is
                // asynchronous and is not awaited.
                if (initListener != null) {
                    initListener.onSucceed();
                }

            }
        });
    }

    /**
     * Looks up this app's own PackageInfo and returns its packageName, or null if the lookup
     * throws.
     */
    public static synchronized String getPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setSpecialConfigForYD(){
        VivoUnionSDK.getChannelInfo(new ChannelInfoCallback() {
            @Override
            public void onReadResult(String channelInfoCrypto) {
                LogUtil.i("vivoChannel="+channelInfoCrypto);
            }
        });
    }

    @Override
    public void login(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                // Logs the pre-login event, then starts the platform login. The outcome arrives
                // through the account callback registered in init.
                SsjjFNLogManager.getInstance().logBeforeLogin();
                VivoUnionSDK.login(activity);
            }
        });
    }

    @Override
    public void setUserListener(SsjjFNUserListener userListener) {
        mUserListener = userListener;
    }

    @Override
    public void pay(final Activity activity, final SsjjFNProduct productInfo, final SsjjFNPayListener payListener) {
        //开启充值防刷，两次调用充值的时间不要太短
        try {
            // With the limit on, a call within payTimeSpan milliseconds of the last accepted call
            // fails at once. Example: with span 3000, calls at 10000 and 11500 differ by 1500 <
            // 3000, so the second fails and lastPayTime stays 10000. If payTimeSpan does not parse
            // as a long, the exception skips both the check and the update, and payment goes on.
            long currentTime = System.currentTimeMillis();
            boolean isOpenTimeLimit = FNConfigVivo.isOpenPayTimeLimit;
            long span = currentTime - lastPayTime;
            long spacTime = Long.valueOf(FNConfigVivo.payTimeSpan);
            if (isOpenTimeLimit && lastPayTime > 0 && (span < spacTime))
            {
                payListener.onFailed("两次调用充值的时间太短了");
                return;
            }
            // The time is recorded before the order is requested, so a later failure still counts
            // toward the limit.
            lastPayTime = currentTime;
        }catch (Exception e){
            e.printStackTrace();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                // Kept in fields because the order callback builds mCallbackInfo from
                // mProductInfo.
                mProductInfo = productInfo;
                mPayListener = payListener;
                // Example: callbackInfo x, serverId 1 and uid 99 give c__xs__1u__99, which is sent
                // as {"callback":"c__xs__1u__99"} with the order request.
                String tem = "c__" + productInfo.callbackInfo + "s__" + productInfo.serverId + "u__" + productInfo.uid;
                JSONObject exts = new JSONObject();
                try {
                    exts.put("callback", tem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SsjjFNLogManager.getInstance().getOrderId(productInfo, exts.toString(), new SsjjFNOrderListener() {
                    @Override
                    public void onException(SsjjFNException error) {
                        Log.d("mFNSDKOrderId", "" + error.getMessage());
                        payListener.onFailed("" + error.getMessage());
                    }

                    @Override
                    public void onCompleted(final Bundle values) {
                        // The rest of the flow is posted through mActivity, so mActivity must
                        // still be set.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: orderId 123 and uid 99 give mFNSDKOrderId 123_99.
                                // mOrderId takes the text before the first underscore, 123, as the
                                // order number sent to the platform.
                                mFNSDKOrderId = values.getString("orderId") + "_" + productInfo.uid;
                                mOrderId = mFNSDKOrderId.split("_")[0];
                                // Example: serverId 1, uid 99 and callbackInfo x give _1_99SSJJx.
                                // trim only strips surrounding whitespace.
                                mCallbackInfo = "_" + mProductInfo.serverId + "_" + mProductInfo.uid + "SSJJ" + mProductInfo.callbackInfo;
                                mCallbackInfo = mCallbackInfo.trim();

                                //校验金额格式
                                try {
                                    // Rejects non-integer prices before any platform call. A price
                                    // such as 6.00 fails here, so the parse in getOrderBean then
                                    // succeeds.
                                    Integer.valueOf(productInfo.price);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    payListener.onFailed("金额格式不正确，price=" + productInfo.price);
                                    return;
                                }
                                // getOrderBean reads mOrderId and mCallbackInfo, so it must run
                                // after the assignments above.
                                OrderBean order = getOrderBean(productInfo);
                                // mUid here is the uid from logLoginFinish if that has been
                                // called, otherwise the openId from the login callback.
                                VivoPayInfo vivoPayInfo = VivoSign.createPayInfo(mUid, order);
                                VivoUnionSDK.payV2(activity, vivoPayInfo, new VivoPayCallback() {
                                    @Override
                                    public void onVivoPayResult(int result, final OrderResultInfo orderInfo) {
                                        LogUtil.i(result + "====================" + orderInfo.toString());
                                        final String orderNumber = orderInfo.getCpOrderNumber();
                                        final String curTransNo = orderInfo.getTransNo();
                                        FNOrderHelper.queryOrderState(mActivity, orderNumber, new FNOrderHelper.QueryOrderCallBack() {
                                            @Override
                                            public void onCallBack(int status, String errMsg) {
                                                // Status 0 reports the platform transaction as
                                                // complete and then signals success. Any other
                                                // status fails with the status and message.
                                                if (status == 0) {
                                                    VivoUnionHelper.reportOrderComplete(curTransNo, false);
                                                    LogUtil.i("processMissOrder："+"订单成功");
                                                    if (payListener != null) {
                                                        payListener.onSucceed();
                                                    }

                                                } else {
                                                    LogUtil.i("processMissOrder："+"订单失败：" + status + "," + errMsg);
                                                    if (payListener != null) {
                                                        payListener.onFailed("processMissOrder："+"订单失败：" + status + "," + errMsg);
                                                    }
                                                }

                                            }
                                        });
                                    }
                                });


                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds the platform order from fields set during pay. The amount is in cents, so price 6
     * gives 600. If the price does not parse, the amount stays the empty string.
     */
    public OrderBean getOrderBean(SsjjFNProduct productInfo) {


        //vivo amount参数的单位为分，即0.01元
        String price = "";
        int TemMoney = 0;


        try {
            TemMoney = Integer.valueOf(productInfo.price) * 100;
            price = TemMoney + "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        String vivoCallbackInfo = mCallbackInfo;
        String notifyUrl = FNConfigVivo.notifyUrl;//渠道充值回调地址
        String orderAmount = price;//该笔订单的总金额，单位为分
        String orderTitle = productInfo.productName;//商品标题
        String orderDesc = productInfo.productDesc;//商品描述

        OrderBean orderBean = new OrderBean(mOrderId, vivoCallbackInfo, notifyUrl, orderAmount, orderTitle, orderDesc, getRoleInfoBean(productInfo));
        return orderBean;
    }

    public RoleInfoBean getRoleInfoBean(SsjjFNProduct productInfo) {
        // Only level, roleId and serverId come from the product. The other four arguments are
        // empty strings.
        return new RoleInfoBean("", "", productInfo.level, "", productInfo.roleId, "", productInfo.serverId);
    }

    @Override
    public void logLoginFinish(String uid) {
        // Replaces the openId-based mUid with the uid the game reports, which the anti-addiction
        // call and later logs use.
        mUid = uid;
        SsjjFNLogManager.getInstance().logLoginFinish(uid);
        // Uses mActivity, so init or login must have run first.
        VivoUnionSDK.getRealNameInfo(mActivity, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean verified, int age) {
                LogUtil.i("===vivo实名制信息获取成功===="+ verified + "  age :"+age);
                // Only verified users open anti-addiction, with age and uid passed as strings. The
                // callback's result is ignored, and a failed lookup is only logged.
                if(verified){
                    SsjjFNParams params = new SsjjFNParams();
                    params.put("age",age+"");
                    params.put("uid", mUid);
                    SsjjFNSDK.getInstance().invoke(mActivity, "openAntiAddiction", params, new SsjjFNListener() {
                        @Override
                        public void onCallback(int state, String msg, SsjjFNParams data) {

                        }
                    });
                }
            }

            @Override
            public void onGetRealNameInfoFailed() {
                LogUtil.i("===获取实名制信息失败，请自行处理是否防沉迷====");

            }
        });

        // Runs only for paid games. On failure a toast is shown and the listener's logout fires,
        // and both are skipped when no user listener is set.
        if (FNConfigVivo.isPaidGame) {
            VivoUnionSDK.doAuthentication(new AuthenticCallback() {
                @Override
                public void verifyOk() {
                    LogUtil.i("鉴权成功");
                }

                @Override
                public void verifyFailed(int code) {
                    LogUtil.i("鉴权失败：" + code);
                    //鉴权失败后，调用以下退出游戏操作
                    if (mUserListener != null) {
                        Toast.makeText(mActivity, "付费鉴权失败，code: " + code, Toast.LENGTH_SHORT).show();
                        mUserListener.onLogout();
                    }
                }
            }, mActivity, FNConfigVivo.paidGamePublicKey);
        }
    }

    @Override
    public void logSelectServer(String roleLevel, String userName, String serverId) {
        // The uid passed is mUid, so its value depends on whether logLoginFinish has run.
        SsjjFNLogManager.getInstance().logSelectServer(roleLevel, mUid, userName, serverId);
    }

    @Override
    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        // Stores serverName. The log call receives roleName, mUid and serverId.
        mServerName = serverName;
        SsjjFNLogManager.getInstance().logCreateRole(roleName, mUid, serverId);
    }

    @Override
    public void logRoleLevel(String roleLevel, String serverId) {
        SsjjFNLogManager.getInstance().logRoleLevel(roleLevel, mUid, serverId);
    }

    @Override
    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        mServerName = serverName;

        // Reports the role to the platform on every game entry, then queries unfinished orders for
        // the platform account by mOpenId.
        submitRoleInfoToVivo(roleId,roleLevel,roleName, serverId,serverName);
        VivoUnionHelper.queryMissOrderResult(mOpenId);
    }

    @Override
    public void exit(SsjjFNExitListener exitListener) {
        // Completes at once without showing a dialog. The platform dialog appears only through
        // showPlatformExitDialog.
        if (exitListener != null) {
            exitListener.onCompleted();
        }
    }

    @Override
    public void showPlatformExitDialog(final SsjjFNExitDialogListener listener) {
        // Needs mActivity from init or login. Confirm and cancel map to onExit and onCancel, and
        // each is skipped for a null listener.
        VivoUnionSDK.exit(mActivity, new VivoExitCallback() {
            @Override
            public void onExitConfirm() {
                if (listener != null) {
                    listener.onExit();
                }
            }

            @Override
            public void onExitCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }



    /**
     * uid is the openId. ext carries the raw login data, fixed version strings, and the platform
     * and game ids copied into FNConfig by the constructor.
     */
    private SsjjFNUser toUser(String name, String openId, String authToken) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("name", name);
            ext.put("openid", openId);
            ext.put("authtoken", authToken);
            ext.put("versionSDK", "4.2.4.0");
            ext.put("sdkVersion", "4.2.4.0" );
            ext.put("fnpid", FNConfig.fn_platformId);
            ext.put("fngid", FNConfig.fn_gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SsjjFNUser user = new SsjjFNUser();
        user.uid = openId;
        user.name = name;
        user.ext = ext.toString();
        return user;
    }

    private void showLoadingDialog(boolean cancelable) {
        // One dialog is created lazily against the current mActivity and then reused, so a later
        // change to mActivity does not move it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    /**
     * 提交角色信息到vivo平台
     *
     * @param roleId       玩家角色ID
     * @param roleLevel    玩家角色等级
     * @param roleName     玩家角色名
     * @param serverId     玩家角色服务器ID
     * @param serverName   玩家角色服务器名
     */
    private void submitRoleInfoToVivo(String roleId, String roleLevel, String roleName,String serverId,String serverName) {
        final VivoRoleInfo roleInfo = new VivoRoleInfo(roleId, roleLevel, roleName, serverId, serverName);
        VivoUnionSDK.reportRoleInfo(roleInfo);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag is set only when mActivity exists and the intent carries data. Any other intent
        // clears it.
        if(mActivity != null){
            /* 使用 intent.getData() 判断是否由游戏中心跳回 */
            android.net.Uri sdkRouteData = intent.getData();
            if(sdkRouteData != null){
               isJumpFromVivoGame = true;
                LogUtil.i("从vivo游戏中心跳回");
                return;
            }
        }
        LogUtil.i("不是从vivo游戏中心跳回");
        isJumpFromVivoGame = false;
    }

    @Override
    public boolean invoke(Activity activity, String api, SsjjFNParams params, SsjjFNListener listener) {
        boolean result = false;
        // Any other api returns false. This one returns true immediately while its work continues
        // in callbacks.
        if(api.equalsIgnoreCase("delayLogYdAppOpen")){
            result = true;
            VivoUnionSDK.getChannelInfo(new ChannelInfoCallback() {
                @Override
                public void onReadResult(String s) {
                    LogUtil.i("获取到的vivo channelInfo ："+s);
                    CaoInfoHelper caoInfoHelper = new CaoInfoHelper();
                    // The channel string goes to CaoInfoHelper, which uses a cached reply or a
                    // signed request.
                    caoInfoHelper.getCaoInfo(mActivity,s, new CaoInfoHelper.CaoInfoCallBack() {
                        @Override
                        public void callBack(CaoInfoHelper.CaoInfoEntry caoEntry) {
                            // Valid entries overwrite the cid, aid and oid fields of ChannelEnv
                            // before the app-open log is sent. An invalid entry still sends the
                            // log with whatever ChannelEnv already holds.
                            if(caoEntry.caoIsValid){
                                LogUtil.i("源点返回的cao信息为： "+"cid:"+caoEntry.cid+" aid:"+caoEntry.aid+" oid:"+caoEntry.oid);
                                refreshClassStaticField("com.lanvelor.fnsdk.core.log2.ChannelEnv","cid",caoEntry.cid);
                                refreshClassStaticField("com.lanvelor.fnsdk.core.log2.ChannelEnv","aid",caoEntry.aid);
                                refreshClassStaticField("com.lanvelor.fnsdk.core.log2.ChannelEnv","oid",caoEntry.oid);
                            }
                            FNLog2Manager.getInstance().logAppOpen();
                        }
                    });
                }
            });

        }
        return  result;
    }

    // 刷新 ChannelEnv 的静态字段，fieldName静态变量的名称，fieldValue字段值
    private void refreshClassStaticField(String className, String fieldName, String fieldValue) {
        // Loads ChannelEnv and sets a public static field through reflection. An empty fieldName
        // skips the set, and a missing class or field, or a value of the wrong type, is only
        // printed.
        try {
            Class<?> biClass = Class.forName("com.lanvelor.fnsdk.core.log2.ChannelEnv");
            if(!TextUtils.isEmpty(fieldName)) {
                Field field = biClass.getField(fieldName);
                field.set(null, fieldValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the most recent onNewIntent and is false until such an intent arrives.
     */
    public boolean isJumpFromVivoGame() {
        return isJumpFromVivoGame;
    }

}
