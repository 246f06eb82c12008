/*
 * Looks up cid, aid and oid values for a channel string. It first tries a JSON reply cached in
 * SharedPreferences. If that fails, it makes an HTTP GET whose sign parameter is an MD5 of the
 * channel string, and it caches any reply that parses. The result reaches the caller as a
 * CaoInfoEntry through CaoInfoCallBack, and the caller must check caoIsValid, since an entry is
 * passed back even when nothing parsed.
 */
package com.lanvelor.fnsdk.platform;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.http.FNHttp;
import com.lanvelor.fnsdk.core.http.FNHttpAfterRequestListener;
import com.lanvelor.fnsdk.core.http.FNHttpResponse;

import org.json.JSONObject;

/*
 *vivo 联运 渠道cao
 * */
public class CaoInfoHelper {

    private static String PREFER_FILE = "fn_vivo_cao_info";
    private static String KEY_YD_CAO_INFO = "key_yd_cao_info";

    /**
     * Implemented by the caller. It gets the entry from the cache hit, the empty-channel case or
     * the HTTP reply.
     */
    interface CaoInfoCallBack {
        public void callBack(CaoInfoEntry caoEntry);
    }
    public void getCaoInfo(Context context, String channelInfo, CaoInfoCallBack callBack) {
        CaoInfoEntry caoInfoEntry = new CaoInfoEntry();
        // The default is the empty string, which parseCaoInfo rejects, so a missing cache entry
        // falls through to the network path.
        if(caoInfoEntry.parseCaoInfo(getCaoInfoSP(context,""))){
            LogUtil.i("== get cao info from sp cache ==");
            callBack.callBack(caoInfoEntry);
        }else {
            // With no channel string there is no request. The caller gets a fresh entry whose
            // caoIsValid is false.
            if(TextUtils.isEmpty(channelInfo)){
                LogUtil.i("== vivo channelInfo is empty ==");
                callBack.callBack(caoInfoEntry);
                return;
            }

            FNHttp.create()
                    .url("https://mkt.example/api/vivo/channelinfo")
                    .method("GET")
                    .addParam("channelinfo",channelInfo)
                    .addParam("sign",getSign(channelInfo))
                    .afterRequestAsync(new FNHttpAfterRequestListener() {
                        // Runs after the asynchronous request and fills the same caoInfoEntry
                        // created above.
                        @Override
                        public FNHttpResponse afterRequest(FNHttpResponse fnHttpResponse) {
                            LogUtil.i("== yd call back cao info : "+fnHttpResponse.data);
                            // Only a reply that parses as valid is cached, so a failed reply is
                            // not stored and the next call asks again. The callback fires in both
                            // cases.
                            if(caoInfoEntry.parseCaoInfo(fnHttpResponse.data)){
                                saveCaoInfoSP(context,fnHttpResponse.data);
                            }
                            callBack.callBack(caoInfoEntry);
                            return fnHttpResponse;
                        }
                    }).exec(context);
        }
    }

    /**
     * Appends a fixed suffix to the channel string and returns its MD5 through SsjjFNUtility.
     */
    private String getSign(String channelInfo){
        String preSign = channelInfo + "YOUR_SIGN_KEY";
        return SsjjFNUtility.md5(preSign);
    }

    public static String getCaoInfoSP(Context context,String defaultValue) {
        return context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE).getString(KEY_YD_CAO_INFO, defaultValue);
    }

   /**
    * Uses the same preference file and key as getCaoInfoSP. commit writes synchronously and
    * returns whether the write succeeded.
    */
   public static boolean saveCaoInfoSP(Context context, String value){
        return context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE).edit().putString(KEY_YD_CAO_INFO,value).commit();
    }

    /**
     * An inner, non-static class, so each entry is tied to a CaoInfoHelper instance. Its
     * package-private fields are read directly by callers in this package.
     */
    class CaoInfoEntry {
        String cid;
        String aid;
        String oid;
        boolean caoIsValid = false;

        /**
         * Accepts JSON shaped like {"code":0,"data":{"cid":..,"aid":..,"oid":..}}. Malformed JSON
         * or a missing key throws, is caught, and leaves caoIsValid as it was.
         */
        boolean parseCaoInfo(String cao){
            if(!TextUtils.isEmpty(cao)){
                try {
                    JSONObject resp = new JSONObject(cao);
                    // A non-zero code skips the field reads, so a fresh entry stays invalid.
                    if(resp.getInt("code") == 0){
                        JSONObject dataObj = resp.getJSONObject("data");
                        cid = dataObj.getString("cid");
                        aid = dataObj.getString("aid");
                        oid = dataObj.getString("oid");
                        caoIsValid = true;
                    }
                }catch (Exception e){
                    e.getMessage();
                }
            }

            return caoIsValid;
        }
    }
}
