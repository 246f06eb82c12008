/*
 * Static helpers for an update and support flow: installing a downloaded APK, checking external
 * storage, comparing version strings, formatting sizes and durations, and launching chat or web
 * intents. insApp is the install entry point: it checks the file, loosens its permissions through
 * exec when it sits in the cache directory, then hands off to startInstall, which falls back to
 * showInstallError on failure. The only static state is two weak-reference fields that insApp
 * overwrites on each call. The other methods are independent and need no call order.
 */
package com.lanvelor.fnsdk.core.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNFileProvider;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Deprecated
public class UpdateUtil {
	private static WeakReference<Context> contextRef;
	private static WeakReference<File> apkFileRef;

	/**
	 * 弹出安装页面，失败时提示用户手动安装
	 * 
	 */
	private static void startInstall(Context context, String apkPath) {
		File file = new File(apkPath);
		try {
			Intent intent = null;
			// Devices at API 14 or later get the dedicated install action; older ones fall back to
			// a plain view intent on the APK type.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			}else{
				intent = new Intent(Intent.ACTION_VIEW);
			}

			Uri data ;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0+

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// Installs a VM policy with no checks enabled, replacing whatever policy the
					// process had.
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());
				}
				data = FNFileProvider.getUriForFile(context, context.getPackageName() + ".fn.fileprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// NEW_TASK is needed because the context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				data = Uri.parse("file://" + file.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setDataAndType(data, "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			showInstallError(context, apkPath);
		}
	}

	private static void showInstallError(Context context, String apkPath) {
		String message;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// With storage mounted but no path, no toast is shown at all.
			if (TextUtils.isEmpty(apkPath)) {
				return;
			}
			// 有SD卡
			apkPath = apkPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
			message = "打开安装失败。您可以到SD卡目录下:\n" + apkPath + " 安装新版游戏包~";
		} else {
			// 没有SD卡
			message = "打开安装失败。您可以咨询客服，或到官网上下载新版游戏包~";
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static boolean checkSD(Context context) {

		// Returns false when storage is not mounted; otherwise it returns the read and write
		// permission result, or true if the permission check itself throws.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		try {
			PermissionMgr mgr = PermissionMgr.getInstance();
			return mgr.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		} catch(Throwable t) {
			// 权限检查不可用时视为有权限
		}

		return true;
	}

	/**
	 * True when the external storage has at least need bytes free, or when that can't be read.
	 */
	public static boolean isSDStorageEnough(long need) {
		// getAvailableBytes needs API 18; on older devices the resulting error is caught and the
		// method reports enough space.
		try {
			return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() >= need;
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * Compares dot-separated parts pairwise and returns the first nonzero difference, which is not
	 * clamped to -1/1, so "1.5" vs "1.2" gives 3. Non-numeric parts use string order. When the
	 * shared parts match, the longer string wins: "1.2" vs "1.2.0" gives -1. A null sorts below
	 * any string.
	 */
	public static int cmpVersion(String ver1str, String ver2str) {
		if (ver1str == null && ver2str == null) {
			return 0;
		} else if (ver1str != null && ver2str == null) {
			return 1;
		} else if (ver1str == null && ver2str != null) {
			return -1;
		}

		String[] ver1sp = ver1str.split("\\.");
		String[] ver2sp = ver2str.split("\\.");
		int len = ver1sp.length;
		int cmpVar = 0;
		if (ver2sp.length < len)
			len = ver2sp.length;
		for (int i = 0; i < len; i++) {
			try {
				cmpVar = Integer.valueOf(ver1sp[i]) - Integer.valueOf(ver2sp[i]);
			} catch (NumberFormatException e) {
				cmpVar = ver1sp[i].compareTo(ver2sp[i]);
			}

			if (cmpVar == 0)
				continue;
			break;
		}
		if (ver1sp.length != ver2sp.length) {
			if (cmpVar == 0) {
				return (ver1sp.length < ver2sp.length) ? -1 : 1;
			} else {
				return cmpVar;
			}
		}
		return cmpVar;
	}

	/**
	 * Runs the command and returns its stderr, then a newline, then its stdout, as one string in
	 * the default charset. On any error it returns whatever was collected so far, possibly empty.
	 */
	public static String exec(String[] cmd) {
		StringBuilder str = new StringBuilder();
		ProcessBuilder pBuilder = new ProcessBuilder(cmd);
		InputStream is = null;
		InputStream es = null;
		Process p = null;
		int iw = -1;
		try {
			ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
			p = pBuilder.start();
			es = p.getErrorStream();
			while ((iw = es.read()) != -1) {
				byteBuff.write(iw);
			}
			byteBuff.write('\n');
			is = p.getInputStream();
			while ((iw = is.read()) != -1) {
				byteBuff.write(iw);
			}
			str.append(new String(byteBuff.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (es != null)
					es.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (p != null)
				p.destroy();
		}
		return str.toString();
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Looks for a nested AlertDialog class whose name ends in "Builder" and builds it
				// with the light device-default theme. If anything fails, or on API below 11, a
				// plain builder is returned.
				Class<?>[] cs = AlertDialog.class.getDeclaredClasses();
				for (Class<?> c : cs) {
					if (c.getName().endsWith("Builder")) {
						Constructor<?> constructor = c.getConstructor(Context.class, int.class);
						builder = (AlertDialog.Builder) constructor.newInstance(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						break;
					}
				}
			} catch (Throwable e) {
			}
		}

		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		return builder;
	}

	public static String getStringSize(long size) {
		return getStringSize(size, true);
	}

	/**
	 * Sizes are truncated to whole KB before choosing a unit, and the thresholds are strict. For
	 * example, 5,000,000 bytes gives kb=4882, which is over 1024, so the result is "4.77MB". 1536
	 * bytes gives "1KB", and 500 bytes gives kb=0, so "500B".
	 */
	public static String getStringSize(long size, boolean isWithUnit) {
		int kb = (int) (size / 1024);
		if (kb > 1024 * 1024) {
			return String.format(isWithUnit ? "%.2fG" : "%.2f", (float) kb / 1024.0f / 1024.0f);
		} else if (kb > 1024) {
			return String.format(isWithUnit ? "%.2fMB" : "%.2f", (float) kb / 1024.0f);
		} else if (kb > 0) {
			return kb + (isWithUnit ? "KB" : "");
		}
		return size + (isWithUnit ? "B" : "");
	}

	/**
	 * Truncates to whole KB, then expresses the size in MB with two decimals, e.g. 5,000,000 bytes
	 * gives "4.77".
	 */
	public static String getStringSizeKBNoUnit(long size) {
		int kb = (int) (size / 1024);
		return String.format("%.2f", (float) kb / 1024.0f);
	}

	public static String getStringTime(long time) {
		// Lenient parsing rolls excess seconds into minutes and hours: 3,725,000 ms becomes
		// "00:00:3725", which formats as "01:02:05". Durations of a day or more wrap, because only
		// HH is printed.
		String timeStr = "00:00:" + (int) (time / 1000);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Date t;
		try {
			t = formatter.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			t = null;
		}
		return formatter.format(t);

	}

	public static String getTimeLeftStr(long time) {
		String timeStr = "00:00:" + (int) (time / 1000);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Date t;
		try {
			t = formatter.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			t = null;
		}
		return formatter.format(t);
	}

	public static void insApp(Context ctx, String sfile) {
		// A null context or a missing file is only logged, and no install is attempted.
		if (ctx == null) {
			LogUtil.e("Context is null!");
			return;
		}

		File apkfile = new File("" + sfile);
		if (!apkfile.exists()) {
			LogUtil.e("installApk err: not found " + sfile);
			return;
		}

		contextRef = new WeakReference<Context>(ctx);
		apkFileRef = new WeakReference<File>(apkfile);
		// 针对cacheDir的apk进行chmod处理
		if (sfile.startsWith(ctx.getCacheDir().getAbsolutePath())) {
			LogUtil.i("install cacheDir apk");
			String ret = exec(new String[] { "chmod", "604", sfile });
			LogUtil.i("chmod ret=" + ret);
		}
		startInstall(ctx, sfile);
	}

	public static boolean isWifi(Context ctx) {
		boolean res = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// True only when the active network is Wi-Fi and connected; a missing service,
			// permission or context yields false.
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				res = true;
			}
		} catch (Throwable t) {
		}
		return res;
	}

	/**
	 * 新版显示QQ聊天功能,当qq号码为无效字符串时.调取手机qq
	 * 
	 * @param activity
	 *            当前进程的activity
	 * @param qqTitle
	 *            qq号码
	 */
	public static void newOpenOcsQQ(final Activity activity, String qqTitle) {
		// Only a non-empty, all-digit number is put into the chat URI; anything else opens the
		// default chat.
		if (TextUtils.isEmpty(qqTitle) || !TextUtils.isDigitsOnly(qqTitle)) {
			openDefaultQQ(activity);
			return;
		}
		openOcsQQ(activity, qqTitle);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the result codes; no other action follows.
		LogUtil.i("UpdateUtil --> requestCode=" + requestCode + "resultCode=" + resultCode);

	}

	/**
	 * 调用手机qq,与qq号码没有关系
	 * 
	 * @param activity
	 *            当前进程的activity
	 */
	public static void openDefaultQQ(final Activity activity) {
		final String urlStr = "mqqwpa://im/chat?chat_type=crm&uin=800000000&version=1&src_type=web&web_src=http:://wpa.b.qq.com";
		try {
			Intent intent_openQQ = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));

			// The confirmation toast appears only after startActivity returns without throwing.
			activity.startActivity(intent_openQQ);
			String strToast = "正在为您打开QQ客服";
			int duration = Toast.LENGTH_SHORT;
			Context appContext = activity.getApplicationContext();
			Toast.makeText(appContext, strToast, duration).show();
		} catch (Exception e) {
			// ActivityNotFoundException means no app handles the chat scheme, so the user is told
			// to install the client; other exceptions are only printed.
			if (e instanceof ActivityNotFoundException) {
				String strToast = "请先安装手机QQ客户端，才能在QQ与客服聊天哦~";
				int duration = Toast.LENGTH_LONG;
				Context appContext = activity.getApplicationContext();
				Toast.makeText(appContext, strToast, duration).show();
			}
			e.printStackTrace();
		}
	}

	/**
	 * 根据qq号码,确定调取哪个qq
	 * 
	 * @param activity
	 *            当前进程的activity
	 * @param qqTitle
	 *            qq号码
	 */
	public static void openOcsQQ(final Activity activity, final String qqTitle) {

		try {
			// The number is inserted into the URI unescaped, so callers should pass digits only,
			// as newOpenOcsQQ does.
			final String urlStr = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqTitle + "&version=1";
			Intent intent_openQQ = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			activity.startActivity(intent_openQQ);
			String strToast = "正在为您打开QQ客服";
			int duration = Toast.LENGTH_SHORT;
			Context appContext = activity.getApplicationContext();
			Toast.makeText(appContext, strToast, duration).show();
		} catch (Exception e) {
			if (e instanceof ActivityNotFoundException) {
				String strToast = "请先安装手机QQ客户端，才能在QQ与客服聊天哦~";
				int duration = Toast.LENGTH_LONG;
				Context appContext = activity.getApplicationContext();
				Toast.makeText(appContext, strToast, duration).show();
			}
			e.printStackTrace();
		}
	}

	/**
	 * 打开web网页
	 * 
	 * @param activity
	 *            当前activity
	 * @param openWeb
	 *            需要打开的网页链接地址
	 */
	public static boolean openUrl(final Activity activity, String openWeb) {
		// Only strings starting with "http", which covers "https", are opened. A false return
		// means the link was rejected or could not be launched.
		if (TextUtils.isEmpty(openWeb) || !openWeb.startsWith("http")) {
			return false;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(openWeb));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
