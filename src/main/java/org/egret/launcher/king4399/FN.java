/*
 * Shared wrapper, reached through FN.ins, around the Ssjj FN SDK for the game's activity. It
 * covers the pay-support query, the exit flow, account switching, share SDK setup, permission
 * prompts and custom event reporting. init must run first, because it stores the activity that
 * initShareSdk, requestPermission and the share release use. SDK results arrive asynchronously
 * through listeners, which set isSurpportDjPay or pass a boolean to a CallBackHandler.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import java.util.List;
import java.util.Set;

public  class FN {

    /**
     * Single-method callback used by requestPermission. It receives Boolean true when the
     * permission is granted and false otherwise.
     */
    interface  CallBackHandler{
         void callback(Object object);
     }

    public Activity activity;
    public  static  FN ins = new FN();

    public  boolean isSurpportDjPay = false;
    public boolean isSwitching = false;

    public void init(Activity activity){
        this.activity = activity;
        //查询是否支持充值


        SsjjFNParams xparms = new SsjjFNParams();
        xparms.add("secretKey", "YOUR_SECRET_KEY"); // 游戏分配的秘钥

        // isSurpportDjPay stays false until this call reports CODE_SUCCEED. Any other state leaves
        // it as it was.
        SsjjFNSDK.getInstance().invoke(activity, "djPayConfig", xparms,
                new SsjjFNListener() {
                    @Override
                    public void onCallback(int state, String msg, SsjjFNParams param) {
                        if(state == SsjjFNSDK.CODE_SUCCEED){
                            isSurpportDjPay =true;
                        }
                    }
                });
    }

    public  void destoySDKandExitGame(final  Activity activity){
         // The share SDK is released with the stored activity, not the one passed in.
         if(shareSdkInit)  FNShare.getInstance().release(this.activity);
        // Exit runs in this order: the SDK exit completes, then the given activity is finished,
        // then the process is killed.
        SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {

            @Override
            public void onCompleted() {
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public  void showExitDialog(final  Activity activity){
        // The platform's own exit dialog is used when the SDK supports it. Otherwise a plain
        // confirm dialog is built, and its confirm button goes through the same
        // destoySDKandExitGame path.
        if (SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog)) {
            SsjjFNSDK.getInstance().showPlatformExitDialog(
                    new SsjjFNExitDialogListener() {
                        @Override
                        public void onExit() {
                            FN.ins.destoySDKandExitGame(activity);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage("确定退出吗？");
            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FN.ins.destoySDKandExitGame(activity);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.show();
        }
    }

    public  void switchUser(final  Activity activity){
         // switchUser is used where supported. Otherwise the code falls back to logout and sets
         // isSwitching, which nothing in this class clears. If neither is supported, nothing
         // happens.
         if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_switchUser)){
             SsjjFNSDK.getInstance().switchUser(activity);
         }else if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout)){ //如果不支持切换帐号 可以使用登出做
             isSwitching = true;
             SsjjFNSDK.getInstance().logout(activity);
         }
    }


    //分享相关
       public   boolean shareSdkInit = false;
    public void initShareSdk(){
        // The flag makes repeat calls do nothing. The stored activity is used, so init must
        // already have run.
        if(!shareSdkInit) {
            FNShare.getInstance().init(this.activity);
            shareSdkInit = true;
        }
    }
    public  List<String> getShareSurportList(){
        return FNShare.getInstance().getSurportList();
    }



    /**
     * The texts and the permissions string go to the SDK's checkPermissions call, with its custom
     * dialog turned on. cb gets true only for CODE_SUCCEED and false for any other state.
     */
    public    void  requestPermission(String title, String  msg, String   btnCancelTxt, String  btnOkTxt,String permissions,final  CallBackHandler cb){

        SsjjFNParams params = new SsjjFNParams();

        params.put("title",title);
        params.put("msg",msg);
        params.put("btnCancelTxt",btnCancelTxt);
        params.put("btnOkTxt",btnOkTxt);

        //待获取的权限
        params.put("permissions",permissions);


        //是否需要自定义权限请求弹窗
        params.put("needShowCustomRequestDialog","true");


        SsjjFNSDK.getInstance().invoke(activity, "checkPermissions", params,
                new SsjjFNListener() {
                    @Override
                    public void onCallback(int state, String msg, SsjjFNParams param) {
                        //自定义弹窗同意权限
                        if(state == SsjjFNSDK.CODE_SUCCEED){
                            cb.callback(true);
                        }else{
                            cb.callback(false);
                        }
                    }
                });
    }



    /**
     * Flattens a fastjson object into FNParam string values, with eventName put before the loop.
     * getString renders non-string values as text, and null becomes an empty string.
     */
    public void    uploadBuryingPoint(String eventName,JSONObject params){

        FNParam xParams = new FNParam();
        xParams.put("eventName", eventName);
        Set<String> dataKeys = params.keySet();
        for(String key : dataKeys){
            String value = params.getString(key);
            if(value == null) value = "";
            xParams.put(key, value);
        }
        FNSDK.invoke("xmStat_logCustomEvent", xParams, new FNBack() {
            @Override
            public void onBack(int state, String msg, FNParam result) {
                // A state of 1 is logged as success and any other state as failure, together with
                // the SDK's message and the echoed eventName.
                if (state == 1) {
                    Log.e("埋点上报回调", "上报成功" + msg + state + (String) result.getResult("eventName"));
                } else {
                    Log.e("埋点上报回调", "上报失败" + msg + state + (String) result.getResult("eventName"));
                }
            }
        });
    }
}
