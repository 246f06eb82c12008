/*
 * Bridges the Egret JavaScript runtime and native Android features: the game, SDK login and pay,
 * sharing, crash reporting, storage and device queries. The bridge starts only once regist has
 * run. Every request arrives on the single runtime_asyncCall interface as JSON; regist prefixes
 * its type with "jscall_", finds the public method of that name by reflection and invokes it. The
 * method's return value, or an error string, is sent back on runtime_asyncCallBack with the
 * request's callbackId. Methods that finish later use jsCallbackInvoke with callback ids taken
 * from a cbData object. Nothing reaches JavaScript until enabled is set true; until then replies
 * and events are only logged.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.SsjjFNSpecial;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.FNShareDialogListener;
import com.lanvelor.fnsdk.core.share.FNShareFactory;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

import yeer.share.ShareMgr;
import yeer.utils.DataCleanManager;
import yeer.utils.SqliteHelper;

public class JsProxy {

	// 如果要调用JS相关的方法，必须设置true，否则回调只会打印警告
	public boolean enabled = false;

	/**
	 * Buffer for the chunked image share in jscall_yeer_shareIamgeBitmapAsync. It lives across
	 * calls, so a "reset" is needed to start a new image; "show" does not clear it.
	 */
	StringBuilder _yeer_share_temp_string = new StringBuilder();
	/**
	 * Product of the most recent jscall_fn_djOpenPay, read by jscall_fn_func_logPayFinish_last. It
	 * stays null until the first such call.
	 */
	SsjjFNProduct _lastSsjjFNProduct = null;
	
	/**
	 * Egret runtime used both to register the incoming interface and to push replies and events
	 * back to JavaScript.
	 */
	public EgretNativeAndroid launcher;

	/**
	 * Context for toasts, intents, file directories and SDK calls. Several methods also cast it to
	 * MainActivity.
	 */
	public Activity activity;

	/**
	 * Only stores the references. No interface is listened to until regist is called.
	 */
	JsProxy(Activity act, EgretNativeAndroid l){
		activity = act;
		launcher = l;
	}

	/**
	 * Builds a name-to-method map from every public method, including inherited ones. The map is
	 * built once, so the lookup per request is a hash get and not a reflection scan. Keys are bare
	 * names, so two public methods with the same name would leave only one of them in the map;
	 * each jscall_ name must therefore be unique.
	 */
	public void regist(){

		final Method methods[] = this.getClass().getMethods();

		final Map<String, Method> methodMap = new HashMap<String, Method>();
		for (int i=0;i<methods.length;i++){
			Method method = methods[i];
			methodMap.put(method.getName(), method);
		}

		// The anonymous interface below needs the outer instance as the reflection target.
		final JsProxy that = this;

		launcher.setExternalInterface("runtime_asyncCall", new INativePlayer.INativeInterface() {

			@Override
			public void callback(String str) {

				// The request's type selects the method, for example type "toast" resolves to
				// jscall_toast.
				JsCallParams cbParams = JSON.parseObject(str, JsCallParams.class);
				String methodName = "jscall_" + cbParams.getType();

				String err = "";
				Object r = null;
				
				Method m = methodMap.get(methodName);
				if(m != null) {
					try {
						// Arity decides the call form. A method with no parameters ignores any
						// data sent. Otherwise data is passed as parsed, so its runtime type
						// (JSONObject, String, Boolean, number) must fit the single parameter. A
						// mismatch raises IllegalArgumentException, which the generic catch turns
						// into err.
						if(m.getParameterTypes().length == 0) {
							r = m.invoke(that);
						} else {
							r = m.invoke(that, cbParams.getData());
						}
					} catch (IllegalAccessException e) {
						// A failure is not thrown back into the runtime; it is reported in err
						// with data left null, so the JS side still gets a reply for its
						// callbackId.
						err = "调用方法" + methodName + "错误:" + e.getMessage();
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						err = "调用方法" + methodName + "错误:" + e.getMessage();
						e.printStackTrace();
					} catch(Exception e) {
						err = "调用方法" + methodName + "错误:" + e.getMessage();
						e.printStackTrace();
					}
				}else{
					err = "不存在方法:" + methodName;
				}

				// Echoes type and callbackId so the reply can be paired with the request. A void
				// method yields null data and an empty err.
				JsCallParams rp = new JsCallParams();
				rp.setErr(err);
				rp.setData(r);
				rp.setType(cbParams.getType());
				rp.setCallbackId(cbParams.getCallbackId());

				String jsonStr = JSON.toJSONString(rp);

				// The reply is logged before the enabled check, so it is visible even when it is
				// not delivered.
				Log.d("hd", "runtime_asyncCallBack:" + jsonStr);
				LogUtil.log("runtime_asyncCallBack:" + jsonStr);
				
				if(enabled){
					launcher.callExternalInterface("runtime_asyncCallBack", jsonStr);
				}else{
					Log.w("egret JsProxy","要先启用enable 才能调用callExternalInterface");
				}
			}

		});
	}

	/**
	 * Sends a late result for an asynchronous call. The reply carries only the callback id, data
	 * and error, with type left unset. Unlike regist, it is sent whenever an SDK or share listener
	 * fires, possibly long after the originating jscall_ method returned.
	 */
	void jsCallbackInvoke(String id, Object r, String err){
		JsCallParams rp = new JsCallParams();
		rp.setErr(err);
		rp.setData(r);
		rp.setCallbackId(id);
		String jsonStr = JSON.toJSONString(rp);
		if(enabled){
			launcher.callExternalInterface("runtime_asyncCallBack", jsonStr);
		}else{
			Log.w("egret JsProxy","要先启用enable 才能调用callExternalInterface");
		}
	}

	// 若jsonObj中有key对应的回调id, 则回调js
	public void callJsCbdata(JSONObject jsonObj, String key, Object obj, String err){
		// A missing key means JavaScript did not ask for this outcome, so nothing is sent. jsonObj
		// itself must be non-null.
		if(jsonObj.containsKey(key)){
			jsCallbackInvoke(jsonObj.getString(key), obj, err);
		}
	}
	
	/**
	 * Event without a payload; data is serialized as null.
	 */
	void dispathEvent(String eventType){
		dispathEvent(eventType, null);
	}

	/**
	 * Pushes an unsolicited event, not tied to any callbackId, as {data, type} on
	 * runtime_dispathEvent, under the same enabled gate as replies.
	 */
	void dispathEvent(String eventType, Object obj){
		
		Map<String, Object> arg = new HashMap<String, Object>();

		arg.put("data", obj);
		arg.put("type", eventType);

		String jsonStr = JSON.toJSONString(arg);

		if(enabled){
			launcher.callExternalInterface("runtime_dispathEvent", jsonStr);
		}else{
			Log.w("egret JsProxy","要先启用enable 才能调用callExternalInterface");
		}

	}

	/**
	 * duration goes straight to Toast; a missing key reads as 0.
	 */
	@SuppressWarnings({ "rawtypes" })
	public boolean jscall_toast(JSONObject params){
		Toast.makeText(activity, params.getString("content"), params.getIntValue("duration")).show();
		return true;
	}

	/**
	 * The APK version name and code are fixed literals here rather than read from the package
	 * manager. The boolean entries are feature flags JavaScript can test before calling the
	 * matching jscall_ methods.
	 */
	public Map jscall_getSystemInfo(){
		Map obj = new HashMap<String, Object>();

		obj.put("os_version", android.os.Build.VERSION.RELEASE);
		obj.put("phone_model", android.os.Build.MODEL);
		obj.put("phone_brand", android.os.Build.BRAND);
		obj.put("phone_product", android.os.Build.PRODUCT);

		obj.put("apk_pkgname", jscall_getApkPkgName());
		obj.put("apk_version_name", "2.2.2");
		obj.put("apk_version_code", 24052801);

		// 按功能探测


		obj.put("yeer_func_share", true);

		// 是否有 包名+底层功能开关, 如果有表示支持特定全部api
		obj.put("fn_special_api", true);
		
		// 是否支持打开网页
		obj.put("isSurpportOpenWeb", true);

		// 是否支持切换方向功能
		obj.put("isSurpportSwitchAutoRotate", true);

		return obj;
	}
	
	/**
	 * Returns "" instead of failing if the package lookup throws.
	 */
	public String jscall_getApkPkgName() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Data must be a boolean. When no orientation listener is registered in Utils, the call does
	 * nothing and still returns "".
	 */
	public String jscall_setAutoRotation(boolean autoRotate){
		if(Utils.curOrientoinListener != null) {
			if (autoRotate) {
				Utils.curOrientoinListener.enable();
			} else {
				Utils.curOrientoinListener.disable();
			}
		}
		return "";
	}

	/**
	 * Shares only when "data" is present and non-null; otherwise it silently returns "".
	 * packageName and className stay null when absent and are passed through as such.
	 */
	public String jscall_yeer_shareIamgeBase64(JSONObject pt){

		if(pt.containsKey("data") && pt.getString("data") != null) {
			String packageName = null;
			String className = null;
			if(pt.containsKey("packageName")) {
				packageName = pt.getString("packageName");
			}
			if(pt.containsKey("className")) {
				className = pt.getString("className");
			}
			ShareMgr.ins.showSystemShareImageBase64(
					pt.getString("data"),
					pt.getString("content"),
					pt.getString("title"),
					pt.getString("dialogTitle"),
					pt.getString("imgEncode"),
					packageName, className
			);
		}

		return "";
	}


	/**
	 * Lets a large image string arrive over several calls. "reset" starts the buffer with its
	 * data, "push" appends more, and "show" shares the joined string with the given width and
	 * height. For example, reset "ab", push "cd", show shares "abcd". The buffer survives "show",
	 * so the next image must begin with "reset" or it will be appended to the old one. An unknown
	 * state is ignored.
	 */
	public String jscall_yeer_shareIamgeBitmapAsync(JSONObject pt){
		String state = pt.getString("state");
		if(state.equals("push")){
			_yeer_share_temp_string.append(pt.getString("data"));
		} else if(state.equals("show")){
			String packageName = null;
			String className = null;
			if(pt.containsKey("packageName")) {
				packageName = pt.getString("packageName");
			}
			if(pt.containsKey("className")) {
				className = pt.getString("className");
			}
			ShareMgr.ins.showSystemShareImageBitmap(
					_yeer_share_temp_string.toString(), 
					pt.getIntValue("width"), 
					pt.getIntValue("height"),
					pt.getString("imgEncode"), // 传进来"jpg"或"png"
					pt.getString("content"), // 分享caption
					pt.getString("title"),
					pt.getString("dialogTitle"),
					packageName, className
					);
		}else if(state.equals("reset")){
			// 重新开始
			_yeer_share_temp_string = new StringBuilder(pt.getString("data"));
		}

		return "";
	}

	/**
	 * Single-call form of the bitmap share. It needs the whole pixel string in "data" and does
	 * nothing when it is absent or null.
	 */
	public String jscall_yeer_shareIamgeBitmap(JSONObject pt){
		if(pt.containsKey("data") && pt.getString("data") != null) {
			String packageName = null;
			String className = null;
			if(pt.containsKey("packageName")) {
				packageName = pt.getString("packageName");
			}
			if(pt.containsKey("className")) {
				className = pt.getString("className");
			}
			ShareMgr.ins.showSystemShareImageBitmap(
					pt.getString("data"),
					pt.getIntValue("width"),
					pt.getIntValue("height"),
					pt.getString("imgEncode"), // 传进来"jpg"或"png"
					pt.getString("content"), // 分享caption
					pt.getString("title"),
					pt.getString("dialogTitle"),
					packageName, className
			);
		}
		return "";
	}

	/**
	 * Text-only share; the null first argument is where the image variants pass image data.
	 */
	public String jscall_yeer_shareText(JSONObject pt){
		String packageName = null;
		String className = null;
		if(pt.containsKey("packageName")) {
			packageName = pt.getString("packageName");
		}
		if(pt.containsKey("className")) {
			className = pt.getString("className");
		}
		ShareMgr.ins.showSystemShare(null, pt.getString("content"), pt.getString("title"), pt.getString("dialogTitle"), packageName, className);
		return "";
	}

	/**
	 * Returns the absolute path of the written file, or "" when ShareMgr returns null. The "saved
	 * to" toast appears only when dontToast is absent or false.
	 */
	public String jscall_yeer_saveBitmpToFile(JSONObject pt){
		
		String file = pt.getString("fileName");
		
		File ret = ShareMgr.ins.saveBitmapStringToFile(
				pt.getString("data"), // 传进来 逗号分隔的36进制像素颜色
				pt.getIntValue("width"),
				pt.getIntValue("height"),
				pt.getString("dirName"),
				file,
				pt.getString("picEncode") // 传进来"jpg"或"png"
				);
		
		boolean dontToast = false;
		
		if(pt.containsKey("dontToast")) {
			dontToast = pt.getBooleanValue("dontToast");
		}
		
		if(ret!=null){
			if(!dontToast) {
				Toast.makeText(activity, "保存到 " + ret.getAbsolutePath(), Toast.LENGTH_LONG).show();	
			} 
			return ret.getAbsolutePath();
		}else{
			return "";
		}
	}
	
	
	/**
	 * Writes the pixel string to a file first and then asks ShareMgr to add it to the gallery. On
	 * gallery success it shows a short toast and either deletes the source when deleteSrc is true
	 * or toasts its path. On gallery failure it only toasts the path. In every non-null case the
	 * returned string is the path from the first step; a null file returns "".
	 */
	public String jscall_yeer_saveImageFileToGallery(JSONObject pt){
		
		String file = pt.getString("fileName");
		
		File ret = ShareMgr.ins.saveBitmapStringToFile(
				pt.getString("data"), // 传进来 逗号分隔的36进制像素颜色
				pt.getIntValue("width"),
				pt.getIntValue("height"),
				pt.getString("dirName"),
				file,
				pt.getString("picEncode") // 传进来"jpg"或"png"
				);
		boolean dontToast = false;
		
		if(pt.containsKey("dontToast")) {
			dontToast = pt.getBooleanValue("dontToast");
		}
		
		if(ret!=null){
			if(ShareMgr.ins.saveImageFileToGallery(ret, file, pt.getString("desc"))){
				if(!dontToast) {
					Toast.makeText(activity, "保存成到相册 " + file, Toast.LENGTH_SHORT).show();	
				}
				if(pt.containsKey("deleteSrc") && pt.getBoolean("deleteSrc")){
					if(ret.exists()){
						ret.delete();
					}
				}else{
					if(!dontToast) {
						Toast.makeText(activity, "保存到 " + ret.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				if(!dontToast) {
					Toast.makeText(activity, "保存到 " + ret.getAbsolutePath(), Toast.LENGTH_LONG).show();
				}
			}
			return ret.getAbsolutePath();
		}else{
			return "";
		}
	}
	

	/**
	 * Clears the games subdirectory of the app's internal files dir.
	 */
	public String jscall_deleteEgretGameCache() {
		DataCleanManager.deleteFilesByDirectory(new File(activity.getFilesDir(), "/games/"));
		return "";
	}

	/**
	 * The name is resolved under the internal files dir and deleted only if isWithinDir confirms
	 * the result stays inside it. A name that resolves to the base itself passes the check.
	 */
	public String jscall_deleteAppFileDir(String name) {
		File base = activity.getFilesDir();
		File target = new File(base, "/" + name);
		if (isWithinDir(base, target)) {
			DataCleanManager.deleteFilesByDirectory(target);
		}
		return "";
	}

	/**
	 * Same containment rule as jscall_deleteAppFileDir, applied to the internal cache dir.
	 */
	public String jscall_deleteAppCacheDir(String name) {
		File base = activity.getCacheDir();
		File target = new File(base, "/" + name);
		if (isWithinDir(base, target)) {
			DataCleanManager.deleteFilesByDirectory(target);
		}
		return "";
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check. For
	 * example, base "/a/files" and target "/a/files/../b" give "/a/b", which fails. The appended
	 * separator keeps "/a/files2" from matching "/a/files". An I/O error during resolution counts
	 * as outside.
	 */
	private static boolean isWithinDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String jscall_switchAutoRotate(String type) {

		// "on" enables the MainActivity orientation listener flag; any other value disables it.
		if(type.equals("on")) {
			((MainActivity)activity).orientoinListener.enabled = true;
		} else {
			((MainActivity)activity).orientoinListener.enabled = false;
		}

		return "";
	}

	/**
	 * An activity-not-found failure is not caught here, so it reaches regist's catch and comes
	 * back as err.
	 */
	public String jscall_openWeb(String url) {

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);

		return "";
	}
	

	
	/**
	 * Collects the FNInfo identity, device and channel values in one map, so JavaScript needs one
	 * round trip instead of calling each jscall_fn_get* getter. It repeats the feature flags from
	 * jscall_getSystemInfo.
	 */
	public Map jscall_fn_getInfo(){
		
		Map params = new HashMap();
		
		params.put("pid", FNInfo.getFNPid());
		params.put("rawPid", FNInfo.getRawFNPid());
		
		params.put("deviceId", FNInfo.getDeviceId(activity));
		
		params.put("deviceName", FNInfo.getDeviceName());
		params.put("deviceType", FNInfo.getDeviceType());
		params.put("channel", FNInfo.getFNChannel());
		params.put("gid", FNInfo.getFNGid());
		params.put("PTag", FNInfo.getFNPTag());
		params.put("rawPTag", FNInfo.getRawFNPTag());
		params.put("networkName", FNInfo.getNetworkName(activity));
		
		params.put("SYChannel", FNInfo.getSYChannel());
		
		// 是否支持双推渠道支付
		params.put("isSurpportDjPay", FN.ins.isSurpportDjPay);		
		
		// 是否支持share功能
		params.put("yeer_func_share", true);
		
		// 是否支持打开web页面
		params.put("isSurpportOpenWeb", true);
		
		// 是否支持开启关闭自动旋转api
		params.put("isSurpportSwitchAutoRotate", true);
		
		return params;
	}
	
	/**
	 * The value is handed over untyped, as fastjson parsed it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean jscall_setGameCfg(JSONObject p) {
		return GameCfg.ins.setFieldValue(p.getString("key"), p.get("value"));
	}
	
	public Object jscall_getGameCfg(String key) {
		return GameCfg.ins.getFieldValue(key);
	}
	
	public Object jscall_getGameCfgMap() {
		return GameCfg.ins.getFieldValueMap();
	}


	public String jscall_fn_getPid(){
		return FNInfo.getFNPid();
	}
	
	public String jscall_fn_getRawPid(){
		return FNInfo.getRawFNPid();
	}

	public String jscall_fn_getRawFNPTag(){
		return FNInfo.getRawFNPTag();
	}

	public String jscall_fn_getFNPTag(){
		return FNInfo.getFNPTag();
	}

	public String jscall_fn_getDeviceId(){
		return FNInfo.getDeviceId(activity);
	}

	public String jscall_fn_getDeviceName(){
		return FNInfo.getDeviceName();
	}

	public String jscall_fn_getDeviceType(){
		return FNInfo.getDeviceType();
	}

	public String jscall_fn_getFNChannel(){
		return FNInfo.getFNChannel();
	}

	public String jscall_fn_getSYChannel(){
		return FNInfo.getSYChannel();
	}
	
	public String jscall_fn_getNetworkName(){
		return FNInfo.getNetworkName(activity);
	}

	public String jscall_fn_logSelectServer(JSONObject params){

		String roleLevel = params.getString("roleLevel");
		String userName = params.getString("userName");
		String serverId = params.getString("serverId");

		SsjjFNSDK.getInstance().logSelectServer(roleLevel, userName, serverId);

		return "";
	}

	public String jscall_fn_logLoginFinish(JSONObject params){
		SsjjFNSDK.getInstance().logLoginFinish(params.getString("uid"));
		return "";
	}

	public String jscall_fn_logCreateRole(JSONObject params){
		SsjjFNSDK.getInstance().logCreateRole(
				params.getString("roleId"),
				params.getString("roleName"),
				params.getString("serverId"),
				params.getString("serverName")
		);
		return "";
	}

	public String jscall_fn_logEnterGame(JSONObject params){
		SsjjFNSDK.getInstance().logEnterGame(
				params.getString("roleId"),
				params.getString("roleName"),
				params.getString("roleLevel"),
				params.getString("serverId"),
				params.getString("serverName")
		);
		return "";
	}

	public String jscall_fn_logRoleLevel(JSONObject params){
		SsjjFNSDK.getInstance().logRoleLevel(
				params.getString("roleLevel"),
				params.getString("serverId")
		);
		return "";
	}

	public String jscall_fn_showExitDialog(){
		FN.ins.showExitDialog(activity);
		return "";
	}

	public String jscall_fn_login(){
		SsjjFNSDK.getInstance().login(activity);
		return "";
	}

	public String jscall_quitGame(){
		FN.ins.destoySDKandExitGame(activity);
		return "";
	}

	public String jscall_fn_logout(){
		SsjjFNSDK.getInstance().logout(activity);
		return "";
	}

	public String jscall_fn_switchUser(){
		FN.ins.switchUser(activity);
		return "";
	}

	public boolean jscall_fn_isSurpportDjPay(){
		return FN.ins.isSurpportDjPay;
	}

	public boolean jscall_fn_isSurportFunc(String name){
		return SsjjFNSDK.getInstance().isSurportFunc(name);
	}

	/**
	 * Asks the SDK once per tag in the fixed list below and returns tag to supported. A tag
	 * missing from the list cannot be queried this way; use jscall_fn_isSurportFunc for it.
	 */
	@SuppressWarnings("rawtypes")
	public Map jscall_fn_getSurportFuncMap(){

		Map funcs = new HashMap<String, Boolean>();

		String[] keys = new String[]{
				SsjjFNTag.FUNC_showUserCenter,
				SsjjFNTag.FUNC_showGameCenter,
				SsjjFNTag.FUNC_showFloatBar,
				SsjjFNTag.FUNC_hideFloatBar,

				SsjjFNTag.FUNC_logout,
				SsjjFNTag.FUNC_switchUser,
				SsjjFNTag.FUNC_showBBS,

				SsjjFNTag.FUNC_showPlatformExitDialog,
				
				SsjjFNTag.API_ucShowVipPage,
				
				SsjjFNTag.API_qihooRegRealName,
				SsjjFNTag.API_qihooQueryAntiAddiction,
				SsjjFNTag.API_qihooShare,
				
				SsjjFNTag.API_momoFeedback,
				SsjjFNTag.API_momoGetUserInfo,
				SsjjFNTag.API_momoGetShareWithUiItent,
				SsjjFNTag.API_momoGetFriendList,
				SsjjFNTag.API_momoShareToFeed,
				SsjjFNTag.API_momoShowUserCenterLogo,
				SsjjFNTag.API_momoHideUserCenterLogo,
				SsjjFNTag.API_momoShareToFriend,
				SsjjFNTag.API_momoShowUserCenter,

				
				SsjjFNTag.API_gfanModifyUser,
				SsjjFNTag.API_gfanIsLoginGuest,
				
				SsjjFNTag.API_wxLogin,
				
				SsjjFNTag.API_yybShare,			
				SsjjFNTag.API_yybShareWithPhoto,

				SsjjFNTag.API_cwNearbyUser
		};
		
		// Each lookup is independent, so the map holds one entry per distinct tag.
		for(String i : keys){
			funcs.put(i, SsjjFNSDK.getInstance().isSurportFunc(i));
	  }
		
		return funcs;
		
	}
	
	/**
	 * True if the SDK exposes either switch-user or logout, both of which let the player change
	 * account.
	 */
	public boolean jscall_fn_hasSwitchUserApi(){
		return SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_switchUser)
				|| SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout);
	}

	/**
	 * Copies "product" field by field into an SsjjFNProduct; rate uses getIntValue, so a missing
	 * rate becomes 0. The reply "" returns at once. The outcome arrives later through the
	 * listener, which calls back the ids stored under cbData's onSucceed, onFailed or onCancel,
	 * with the failure message as data on onFailed. This path does not update _lastSsjjFNProduct.
	 */
	public String jscall_fn_pay(JSONObject params){
		final JSONObject productJson = params.getJSONObject("product");
		final JSONObject cbData = params.getJSONObject("cbData");

		final SsjjFNProduct product = new SsjjFNProduct();

		product.productId = productJson.getString("productId");
		product.uid = productJson.getString("uid");
		product.productName = productJson.getString("productName");
		product.productDesc = productJson.getString("productDesc");
		product.price = productJson.getString("price");
		product.productCount = productJson.getString("productCount");
		product.rate = productJson.getIntValue("rate");
		product.coinName = productJson.getString("coinName");
		product.callbackInfo = productJson.getString("callbackInfo");
		product.serverId = productJson.getString("serverId");
		product.roleName = productJson.getString("roleName");
		product.roleId = productJson.getString("roleId");
		product.level = productJson.getString("level");

		SsjjFNSDK.getInstance().pay(activity, product, new SsjjFNPayListener(){

			@Override
			public void onSucceed() {
				LogUtil.log("订单成功");
				if(cbData.containsKey("onSucceed")) {
					jsCallbackInvoke(cbData.getString("onSucceed"), null, "");
				}
			}

			@Override
			public void onFailed(String msg) {
				callJsCbdata(cbData, "onFailed", msg, "");
			}

			@Override
			public void onCancel() {
				callJsCbdata(cbData, "onCancel", null, "");
			}

		});

		return "";// 无返回数据
	}

	/**
	 * Runs only when the SDK reports func_logPayFinish. It attaches the product from the most
	 * recent jscall_fn_djOpenPay, or null if none has run, together with the caller's order
	 * environment string. No callback is reported.
	 */
	public String jscall_fn_func_logPayFinish_last(JSONObject params){
		if(SsjjFNSDK.getInstance().isSurportFunc("func_logPayFinish")){
			SsjjFNParams p = new SsjjFNParams();
			String orderInfo = params.getString("param_order_env");
			p.putObj("param_pay_productinfo", _lastSsjjFNProduct);
			p.put("param_order_env", orderInfo);
			SsjjFNSDK.getInstance().invoke(activity, "func_logPayFinish", p, null);
		}
		return "";
	}

	/**
	 * Same product mapping as jscall_fn_pay but routed through the SDK's generic invoke as
	 * "djPay". The product is remembered first for the later pay-finish log. Its callback keys are
	 * onSuccess and onFail, not the onSucceed and onFailed that jscall_fn_pay uses.
	 */
	public String jscall_fn_djOpenPay(JSONObject params){
		final JSONObject productJson = params.getJSONObject("product");
		final JSONObject cbData = params.getJSONObject("cbData");

		final SsjjFNProduct product = new SsjjFNProduct();
		 _lastSsjjFNProduct = product;

		product.productId = productJson.getString("productId");
		product.uid = productJson.getString("uid");
		product.productName = productJson.getString("productName");
		product.productDesc = productJson.getString("productDesc");
		product.price = productJson.getString("price");
		product.productCount = productJson.getString("productCount");
		product.rate = productJson.getIntValue("rate");
		product.coinName = productJson.getString("coinName");
		product.callbackInfo = productJson.getString("callbackInfo");
		product.serverId = productJson.getString("serverId");
		product.roleName = productJson.getString("roleName");
		product.roleId = productJson.getString("roleId");
		product.level = productJson.getString("level");

		SsjjFNParams lastParams = new SsjjFNParams();
		lastParams.addObj("productInfo", product);

		SsjjFNSDK.getInstance().invoke(activity, "djPay", lastParams, new SsjjFNListener(){

			@Override
			public void onCallback(int code, String msg, SsjjFNParams params) {
				// Success needs both the success code and a non-null result. Anything else,
				// including success without params, goes to onFail with the message.
				if(code == SsjjFNSDK.CODE_SUCCEED && params != null){ // 充值成功
					callJsCbdata(cbData, "onSuccess", params.toJsonObject(), "");

				}else{
					callJsCbdata(cbData, "onFail", msg, "");
				}
			}

		});

		return "";// 无返回数据
	}
	
	public String jscall_fn_setOauthData(final String authData){
		SsjjFNSDK.getInstance().setOauthData(activity, authData);
		return "";
	}	
	
	/**
	 * Copies the SDK's share platform list into a JSONArray so it serializes as a plain array.
	 */
	public JSONArray jscall_fn_getShareSurportList(){
		
		List<String> shareList = FN.ins.getShareSurportList();
		JSONArray arr = new JSONArray();
		
		for(String item: shareList){
			arr.add(item);
		}
		
		return arr;
	}
	
	/**
	 * Builds a share item from shareType and routes it by shareTo. "yeer_all" shows a dialog over
	 * every supported platform, "yeer_list" shows a dialog over the given shareList, and any other
	 * value is treated as one platform name and shared directly without a dialog. Results come
	 * back through the cbData callback ids.
	 */
	public String jscall_fn_shareTo(JSONObject params){ // user, shareData, cbData, shareTo
		
		final JSONObject paramUserJson = params.getJSONObject("user");
		
		final JSONObject paramsShareDataJson = params.getJSONObject("shareData");
		final JSONObject cbData = params.getJSONObject("cbData");

		String type = params.getString("shareType");
		String shareTo = params.getString("shareTo");
		
		String imagePath = paramsShareDataJson.getString("imagePath");
		
		// base64分享图转存到外部缓存目录下的临时文件
		String imgBase64 = paramsShareDataJson.getString("imgBase64"); 
		// A base64 image takes precedence over imagePath. It is decoded and re-encoded as JPEG at
		// quality 80 into one fixed file in the external cache dir, so each share overwrites the
		// previous temp image.
		if(imgBase64 != null) {
			byte[] decodedString = Base64.decode(imgBase64, Base64.DEFAULT);
			Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			
			
			String parentPath = activity.getExternalCacheDir().getAbsolutePath();
			File fp = new File(parentPath);
			if(!fp.exists()) {
				fp.mkdirs();
			}
			
			File fileTarget = new File(parentPath, "__temp_share_img_.jpg");
			imagePath = fileTarget.getAbsolutePath();
			
			try {
				FileOutputStream fout;
				if (!fileTarget.exists()) {
					fileTarget.createNewFile();
				}
				fout = new FileOutputStream(fileTarget);
				BufferedOutputStream bfout = new BufferedOutputStream(fout);
				try {
					decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bfout); //保存bitmap数据到文件 
					bfout.flush();
				} finally {
					bfout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An undecodable image makes decodeByteArray return null. The resulting exception
				// lands here and its message is returned as the reply data, not as err, and
				// nothing is shared.
				return e.getMessage();
			}
		}

		FNShareItem shareItem;
		
		// Only link, img, txt and txt_img are accepted; img and txt_img use imagePath, which may
		// have been replaced above.
		if(type.equals("link")){
			shareItem = FNShareFactory.createLink(
					
					paramsShareDataJson.getString("title"), // 分享的标题
					paramsShareDataJson.getString("desc"), // 分享的内容
					paramsShareDataJson.getString("link"), // 分享的链接
					paramsShareDataJson.getString("thumbPath") // 分享的缩略图文件
					);
			
		}else if(type.equals("img")){
			shareItem = FNShareFactory.createImage(
					imagePath // 分享的图片文件
					);
			
		}else if(type.equals("txt")){
			shareItem = FNShareFactory.createText(
					paramsShareDataJson.getString("text") // 分享的内容
					);
			
		}else if(type.equals("txt_img")){
			shareItem = FNShareFactory.createImageWithText(
					imagePath, // 分享的图片
					paramsShareDataJson.getString("text") // 分享的内容
					);
			
		}else{
			// The unknown-type result is also returned as normal data, with no callback fired.
			return "error share type";
		}
		
		// 以下为统计信息
		shareItem.uid = paramUserJson.getString("uid");
		shareItem.roleId = paramUserJson.getString("roleId") ;
		shareItem.roleName = paramUserJson.getString("roleName");
		shareItem.serverId = paramUserJson.getString("serverId");
		shareItem.shareScene = paramUserJson.getString("shareScene");
		shareItem.action = paramUserJson.getString("action");
		shareItem.add("fightmode", paramUserJson.getString("fightmode"));
		
		// The share SDK is initialized on every share, before the platform list is read or used.
		FN.ins.initShareSdk();
		
		List<String> shareList = null;
		
		if(shareTo.equals("yeer_all")){
			shareList = FN.ins.getShareSurportList();
			
		}else if(shareTo.equals("yeer_list")){
			shareList = new ArrayList<String>();
			
			JSONArray list = params.getJSONArray("shareList");
			for(Object item : list){
				shareList.add((String)item);
			}
		}
		
		// Shared by both routes. Each outcome shows a toast and then, if cbData holds the matching
		// id, sends the item as JSON, or null when the SDK passes no item.
		FNShareListener shareListener = new FNShareListener() {

			@Override
			public void onSucceed(FNShareItem item) {
				Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();

				if(cbData.containsKey("onSucceed")) {
					jsCallbackInvoke(cbData.getString("onSucceed"), item == null ? null : item.toJsonObject(), "");
				}
			}

			@Override
			public void onFail(FNShareItem item, String errMsg) {
				Toast.makeText(activity, "分享失败 " + errMsg, Toast.LENGTH_SHORT).show();

				if(cbData.containsKey("onFail")) {
					jsCallbackInvoke(cbData.getString("onFail"), item == null ? null : item.toJsonObject(), "");
				}
			}

			@Override
			public void onCancel(FNShareItem item) {
				Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();

				if(cbData.containsKey("onCancel")) {
					jsCallbackInvoke(cbData.getString("onCancel"), item == null ? null : item.toJsonObject(), "");
				}
			}

		};

		// A null list means shareTo was neither "yeer_all" nor "yeer_list", so the item goes
		// straight to that platform.
		if(shareList == null){
			FNShare.getInstance().share(activity, shareTo, 
					shareItem,
					shareListener
					);
		}else{
			// Dialog events (click, cancel, shown, failed to show) are reported separately from
			// the share result and only exist on the list route.
			FNShareDialogListener shareDialogListener = new FNShareDialogListener() {

				@Override
				public void onClickShareTo(String platformName, FNShareItem item) {
					if(cbData.containsKey("onShareDialogClick")) {
						jsCallbackInvoke(cbData.getString("onShareDialogClick"), item == null ? null : item.toJsonObject(), "");
					}					
				}

				@Override
				public void onCancel(FNShareItem item) {
					if(cbData.containsKey("onShareDialogCancel")) {
						jsCallbackInvoke(cbData.getString("onShareDialogCancel"), item == null ? null : item.toJsonObject(), "");
					}					
				}

				@Override
				public void onShowSucc(FNShareItem item) {
					if(cbData.containsKey("onShareDialogShow")) {
						jsCallbackInvoke(cbData.getString("onShareDialogShow"), item == null ? null : item.toJsonObject(), "");
					}					
				}

				@Override
				public void onShowFail(FNShareItem item, String platformName) {
					if(cbData.containsKey("onShareDialogFail")) {
						jsCallbackInvoke(cbData.getString("onShareDialogFail"), item == null ? null : item.toJsonObject(), "");
					}					
				}

			};
			FNShare.getInstance().share(activity, shareList,
					shareItem,
					shareDialogListener,
					shareListener
					);
		}
		return "";
	}

	/**
	 * The intent has data but no action, so the system resolves it from the URL. Any exception,
	 * such as no matching activity, shows a failure toast and returns false instead of an error
	 * reply.
	 */
	@SuppressWarnings("rawtypes")
	public boolean jscall_startActivity(JSONObject p){
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(p.getString("url")));

			if(p.getBoolean("stayInOtherApp")){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			activity.startActivity(intent);
			return true;
		}catch (Exception e){
			Toast.makeText(activity, "跳转失败", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Generic pass-through to an SDK method named by "method". params is re-serialized to a JSON
	 * string because SsjjFNParams is filled by parse. The call returns true immediately; the
	 * result comes later to cbData's onCallback id as {code, msg, data}.
	 */
	public boolean jscall_fn_invoke(JSONObject param){

		final JSONObject paramsJson = param.getJSONObject("params");
		final String methodName = param.getString("method");
		final JSONObject cbData = param.getJSONObject("cbData");
		final JSONObject getKeys = param.getJSONObject("getKeys");

		SsjjFNParams p = new SsjjFNParams();
		p.parse(JSON.toJSONString(paramsJson));

		SsjjFNSDK.getInstance().invoke(activity, methodName, p, new SsjjFNListener(){
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onCallback(int code, String msg, SsjjFNParams ret) {
				if(cbData.containsKey("onCallback")) {
					Map obj = new Hashtable();

					obj.put("code", code);
					obj.put("msg", msg);

					if(ret!=null){
						// Without getKeys, data is the full result. With getKeys, only the listed
						// keys are copied and their values ignored; for example getKeys {"uid":1}
						// yields data {uid: ret.get("uid")}. A null result leaves data out.
						if(getKeys==null){
							obj.put("data", ret.toJsonObject());
						} else {
							Map retInfos = new Hashtable();

							for(Object key : getKeys.keySet()){
								retInfos.put(key, ret.get((String)key));
							}

							obj.put("data", retInfos);
						}
					}

					// 推入回调
					jsCallbackInvoke(cbData.getString("onCallback"), obj, "");
				}
			}
		});
		return true;	
	}

	/**
	 * Unsupported SDKs are skipped silently; true is returned either way, so it does not signal
	 * whether the bar appeared.
	 */
	public boolean jscall_fn_showFloatBar() {
		if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showFloatBar)){
			SsjjFNSDK.getInstance().showFloatBar(activity);
		}
		return true;
	}

	public boolean jscall_fn_hideFloatBar() {
		if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_hideFloatBar)){
			SsjjFNSDK.getInstance().hideFloatBar(activity);
		}
		return true;
	}

	public boolean jscall_fn_showBBS() {
		if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showBBS)){
			SsjjFNSDK.getInstance().showBBS(activity);
		}
		return true;
	}

	public boolean jscall_fn_showGameCenter() {
		if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showGameCenter)){
			SsjjFNSDK.getInstance().showGameCenter(activity);
		}
		return true;
	}

	public boolean jscall_fn_showUserCenter() {
		if(SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_showUserCenter)){
			SsjjFNSDK.getInstance().showUserCenter(activity);
		}
		return true;
	}

	/**
	 * Stores one key/value pair in the crash report's user data.
	 */
	public String jscall_bugly_putUserData(JSONObject params) {
		CrashReport.putUserData(activity,params.getString("key"), params.getString("value"));
		return "";
	}

	/**
	 * Stores every top-level key of params, each read back as a string.
	 */
	public String jscall_bugly_setUserData(JSONObject params) {
		Set<String> s = params.keySet();
		for(String key : s){
			CrashReport.putUserData(activity, key, params.getString(key));
		}
		return "";
	}

	/**
	 * The tag arrives as a number and is truncated to int, so 3.9 becomes 3.
	 */
	public String jscall_bugly_setUserSceneTag(float tagid) {
		CrashReport.setUserSceneTag(activity, (int)tagid);
		return "";
	}

	public String jscall_bugly_setUserId(String uid) {
		CrashReport.setUserId(uid);
		return "";
	}

	/**
	 * Same flow and payload shape as jscall_fn_invoke, but dispatched to SsjjFNSpecial, whose
	 * method names are checked by jscall_fn_special_isSurportApi.
	 */
	public boolean jscall_fn_special_invoke(JSONObject param){

		final JSONObject paramsJson = param.getJSONObject("params");
		final String methodName = param.getString("method");
		final JSONObject cbData = param.getJSONObject("cbData");
		final JSONObject getKeys = param.getJSONObject("getKeys");

		SsjjFNParams p = new SsjjFNParams();
		p.parse(JSON.toJSONString(paramsJson));

		Log.w("test", "jscall_fn_special_invoke:" + methodName);
		SsjjFNSpecial.getInstance().invoke(activity, methodName, p, new SsjjFNListener(){
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onCallback(int code, String msg, SsjjFNParams ret) {
				Log.w("test", "jscall_fn_special_invoke1");
				if(cbData.containsKey("onCallback")) {
					Map obj = new Hashtable();

					obj.put("code", code);
					obj.put("msg", msg);

					if(ret!=null){
						if(getKeys==null){
							obj.put("data", ret.toJsonObject());
						} else {
							Map retInfos = new Hashtable();

							for(Object key : getKeys.keySet()){
								retInfos.put(key, ret.get((String)key));
							}

							obj.put("data", retInfos);
						}
					}
					Log.w("test", "jscall_fn_special_invoke2");
					// 推入回调
					jsCallbackInvoke(cbData.getString("onCallback"), obj, "");
				}
			}
		});
		return true;	
	}

	/**
	 * Calls the special senseless-account API with no params. On a result, data contains only uid
	 * and username, each read from the returned params; the code and message are always included.
	 */
	public boolean jscall_fn_special_getSenselessAccount(JSONObject param){
		final JSONObject cbData = param.getJSONObject("cbData");

		SsjjFNSpecial.getInstance().invoke(activity, "4399_getSenselessAccount", null, new SsjjFNListener(){
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onCallback(int code, String msg, SsjjFNParams ret) {
				if(ret != null) {
					Log.w("test", "jscall_fn_special_getSenselessAccount:uid=" + ret.get("uid"));
					Log.w("test", "jscall_fn_special_getSenselessAccount:username=" + ret.get("username"));
					Log.w("test", "jscall_fn_special_getSenselessAccount:jsondata=" + ret.toJsonObject().toString());
				}
				if(cbData.containsKey("onCallback")) {
					Map obj = new Hashtable();

					obj.put("code", code);
					obj.put("msg", msg);

					if(ret != null){
						Map retInfos = new Hashtable();

						retInfos.put("uid", ret.get("uid"));
						retInfos.put("username", ret.get("username"));

						obj.put("data", retInfos);
					}

					// 推入回调
					jsCallbackInvoke(cbData.getString("onCallback"), obj, "");
				}
			}
		});
		return true;	
	}

	public boolean jscall_fn_special_isSurportApi(String name){
		return SsjjFNSpecial.getInstance().isSurportApi(name);
	}

	/**
	 * The callback ids come from the "onPhoneBindResult" object. resultCode 0 (success) and 2
	 * (changed) both fire onSucceed, 1 fires onCancel and 3 fires onFailed; any other code fires
	 * nothing. The SDK message is toasted in every case. Without the API, onFailed fires at once
	 * with a fixed text.
	 */
	public void jscall_fn_bindPhone(JSONObject params){

		final JSONObject cbData = params.getJSONObject("onPhoneBindResult");


		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_bindPhone")){

			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_bindPhone", null, new SsjjFNListener(){

				@Override
				public void onCallback(int code, String msg, SsjjFNParams ret) {
					int resultCode = (Integer)ret.getObj("resultCode");
					String message = ret.get("message");
					Log.v("FNSdk","bindPhone resultCode="+resultCode+",msg="+message);
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					if(resultCode == 0){//成功
						callJsCbdata(cbData, "onSucceed", msg, null);
					}else if(resultCode == 1){//取消
						callJsCbdata(cbData, "onCancel", msg, null);
					}else if(resultCode == 2){//修改
						callJsCbdata(cbData, "onSucceed", msg, null);
					}else if(resultCode == 3){//失败
						callJsCbdata(cbData, "onFailed", msg, null);
					}
				}

			});

		}else{//没有接口
			callJsCbdata(cbData, "onFailed", "can not find 4399 support API", null);
		}
	}

	/**
	 * Here the callback id sits directly on the request under onCheckPhoneBindState, not inside
	 * cbData. It receives {code: resultCode, msg: message}. When the API is unsupported, no
	 * callback is ever sent.
	 */
	public String jscall_fn_checkBindPhoneState(JSONObject json){

		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_checkBindPhoneState")){

			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_checkBindPhoneState", null, new SsjjFNListener(){

				@Override
				public void onCallback(int code, String msg, SsjjFNParams ret) {
					int resultCode = (Integer)ret.getObj("resultCode");
					String message = ret.get("message");
					Log.v("4399ptSdk","bindPhone resultCode="+resultCode+",msg="+message);
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

					Hashtable<String, Object> obj = Utils.createMap("code", resultCode, "msg", message);

					if(json.containsKey("onCheckPhoneBindState")){
						callJsCbdata(json, "onCheckPhoneBindState", obj, "");
					}
				}

			});

		}

		return "";
	}

	/**
	 * Code 0 sends the userState string to onSucceed; any other code, or a missing API, sends
	 * onFailed with null data.
	 */
	public void jscall_fn_get4399hzState(JSONObject params){

		final JSONObject cbData = params.getJSONObject("cbData");


		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_getUserState")){

			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_getUserState", null, new SsjjFNListener(){

				@Override
				public void onCallback(int code, String msg, SsjjFNParams ret) {

					if(code == 0){//获取成功
						String userState = ret.get("userState");
						callJsCbdata(cbData, "onSucceed", userState, null);
					}else{
						callJsCbdata(cbData, "onFailed", null, null);
					}
				}

			});

		}else{//没有接口
			callJsCbdata(cbData, "onFailed", null, null);
		}
	}

	// 获取电池电量
	public int jscall_updateBattery(JSONObject params){
		// Registering a null receiver for the sticky battery broadcast just returns its last
		// intent. The raw "level" extra is returned without dividing by "scale", defaulting to 0
		// when absent.
		Context mContext = activity.getApplicationContext();
		Intent batteryInfoIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryInfoIntent.getIntExtra("level", 0);
		return level;
	}


	/**
	 * Runs only when the special report API exists. The three detail fields are prefixed with
	 * labels when non-empty; content falls back to a fixed placeholder and the rest to "". The
	 * remaining SDK fields are sent empty and no result is reported.
	 */
	public void jscall_fn_reportViolation(JSONObject params){
		final JSONObject reportDetail = params.getJSONObject("reportDetail");


		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_reportViolation")){

			SsjjFNParams fns = new SsjjFNParams();
			fns.put("g_uid", "");
			fns.put("g_tid", "");
			fns.put("g_sid", "");
			fns.put("g_rid",!"".equals(reportDetail.getString("reportUserId"))?"被举报人角色ID:"+reportDetail.getString("reportUserId"):"");
			fns.put("g_content",!"".equals(reportDetail.getString("content"))?"聊天内容:"+reportDetail.getString("content"):"内容");
			fns.put("g_role",!"".equals(reportDetail.getString("reportName"))?"被举报角色名称:"+reportDetail.getString("reportName"):"");
			fns.put("g_gname","") ;
			fns.put("g_cname","");
			fns.put("contact","");

			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_reportViolation", fns, null);

		}
	}

	/**
	 * Delegates to the static MainActivity.main instance, not to this proxy's activity.
	 */
	public void jscall_open4399bbs(String url) {
		MainActivity.main.open4399bbs(url);
	}

	/**
	 * All four database methods read dbName, tableName and version from params, and id where a row
	 * is addressed, and delegate to MainActivity's SqliteHelper.
	 */
	public void jscall_updateData(JSONObject params){
		String dbName = params.getString("dbName");
		String tbName = params.getString("tableName");
		int dbVersion = params.getInteger("version");
		String key = params.getString("id");
		String value = params.getString("value");
		((MainActivity)activity).sqliteHelper.updateData(key, value, dbName, tbName, dbVersion);
	}
	public int jscall_deleteDataByKey(JSONObject params){
		String dbName = params.getString("dbName");
		String tbName = params.getString("tableName");
		int dbVersion = params.getInteger("version");
		String key = params.getString("id");
		int ret = ((MainActivity)activity).sqliteHelper.deleteDataByKey(key, dbName, tbName, dbVersion);
		return ret;
	}

	/**
	 * Returns the helper's result already converted to a JSON string.
	 */
	public String jscall_getAllData(JSONObject params){
		String dbName = params.getString("dbName");
		String tbName = params.getString("tableName");
		int dbVersion = params.getInteger("version");
		SqliteHelper sqliteHelper = ((MainActivity)activity).sqliteHelper;
		return sqliteHelper.getAllData(dbName, tbName, dbVersion).toJSONString();
	}

	public String jscall_findDataByKey(JSONObject params){
		String dbName = params.getString("dbName");
		String tbName = params.getString("tableName");
		String key = params.getString("id");
		int dbVersion = params.getInteger("version");
		String value = ((MainActivity)activity).sqliteHelper.findDataByKey(key, dbName, tbName, dbVersion);
		return value;
	}

	public void jscall_scanQRCode() {
		MainActivity.main.goScan();
	}

	/**
	 * Uses an empty clip label and confirms with a toast.
	 */
	public void jscall_copyText(String text){
		ClipboardManager cm = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData myClip = ClipData.newPlainText("",text);
		cm.setPrimaryClip(myClip);
		Toast.makeText(activity, "已复制内容到剪贴板", Toast.LENGTH_SHORT).show();
	}

	public  void jscall_fn_uploadBuryingPoint(JSONObject params){
		final String eventName = params.getString("eventName");
		final JSONObject obj = params.getJSONObject("obj");

		FN.ins.uploadBuryingPoint(eventName, obj);
	}

	/**
	 * Code 0 fires onSucceed and 1 fires onFailed; other codes, or an unsupported API, send no
	 * callback.
	 */
	public void jscall_fn_startWeChat(JSONObject params){
		final String groupName = params.getString("groupName");
		final JSONObject cbData = params.getJSONObject("cbData");
		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_startWechat")){
			SsjjFNParams fns = new SsjjFNParams();
			fns.put("groupName", groupName);
			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_startWechat", fns, new SsjjFNListener() {
				@Override
				public void onCallback(int code, String message, SsjjFNParams result) {
					if (code == 0) {//成功
						LogUtil.log("跳转微信成功");
						callJsCbdata(cbData, "onSucceed", null, null);
					} else if (code == 1) {//失败
						LogUtil.log("跳转微信失败");
						callJsCbdata(cbData, "onFailed", null, null);
					}
				}
			});
		}
	}

	/**
	 * Same flow as jscall_fn_startWeChat; the uid is passed to the SDK as weiboUid.
	 */
	public void jscall_fn_startWeiBo(JSONObject params) {
		final String uid = params.getString("uid");
		final JSONObject cbData = params.getJSONObject("cbData");
		if(SsjjFNSpecial.getInstance().isSurportApi("4399hz_startWeibo")){
			SsjjFNParams fns = new SsjjFNParams();
			fns.put("weiboUid", uid);
			SsjjFNSpecial.getInstance().invoke(activity, "4399hz_startWeibo", fns, new SsjjFNListener() {
				@Override
				public void onCallback(int code, String message, SsjjFNParams result) {
					if (code == 0) {//成功
						LogUtil.log("跳转微博成功");
						callJsCbdata(cbData, "onSucceed", null, null);
					} else if (code == 1) {//失败
						LogUtil.log("跳转微博失败");
						callJsCbdata(cbData, "onFailed", null, null);
					}
				}
			});
		}
	}

	/**
	 * Goes through the lib FNSDK rather than SsjjFN. Code 1 counts as success; the outcome is only
	 * logged and never reported to JavaScript.
	 */
	public void jscall_fn_taptap_updateGame() {
		FNSDK.invoke("taptap_updateGame", new FNParam(), new FNBack() {
			@Override
			public void onBack(int code, String message, FNParam result) {
				if (code == 1) {
					LogUtil.log("跳转taptap强更成功");
				} else {
					LogUtil.log("跳转taptap强更失败");
				}
			}
		});
	}

}
