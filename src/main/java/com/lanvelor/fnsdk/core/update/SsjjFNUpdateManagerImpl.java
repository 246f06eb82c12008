/*
 * Runs an in-app APK update flow on Android: it checks for a newer version, prompts with dialogs,
 * shows a progress dialog while a background task downloads, and finally installs the package.
 * Shared state lives in instance fields (context, dialogs, progress counters, listener) and in two
 * static file paths. When the file at the apk path exists, the download counts as finished and the
 * dialogs offer install instead of update. Helper listener, callback and thread classes receive
 * this instance, and the dialog methods read the context field, which must be set before they run.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.io.File;
import java.lang.reflect.Constructor;

public class SsjjFNUpdateManagerImpl
{
	String updateUrl;
	String downloadKey;
	String apkNameKey;
	String tempApkNameKey;
	String newUpdateMsg;
	String forceUpdateMsg;
	Context context;
	AlertDialog loadingDialog;
	String downloadUrl;
	/**
	 * Static, so every instance uses the same temp and final APK paths; installApk renames the
	 * first onto the second.
	 */
	static String tempFilePath = "";
	static String apkFilePath = "";
	
	/**
	 * The handler, the download runnable and the listeners all receive this instance, so they
	 * share its fields; the three keys are decoded once here through SsjjFNUtility.dd.
	 */
	public SsjjFNUpdateManagerImpl()
	{
		this.updateUrl = SsjjFNLang.URL_UPDATE;
		this.downloadKey = SsjjFNUtility.dd("ZG93bmxvYWRfZm9yX3VwZGF0ZQ==");
		this.apkNameKey = SsjjFNUtility.dd("bmFtZV9hcGs=");
		this.tempApkNameKey = SsjjFNUtility.dd("bmFtZV90ZW1wYXBr");
		this.newUpdateMsg = UpdateConfig.MSG_NEW_UPD;
		this.forceUpdateMsg = UpdateConfig.MSG_FORCE_UPD;
		this.downloadUrl = "";
		this.handler = new UpdateHandler(this);
		this.cancelText = "" + UpdateConfig.MSG_CANCEL;
		this.downloadTask = new DownloadRunnable(this);
	}
	
	/**
	 * 显示更新对话框
	 */
	void showUpdateDialog(final SsjjFNUpdateListener ssjjfnupdateListener) {
		// An existing file at the final APK path is treated as a completed download, which
		// switches the title, the message and the positive button to the install variants.
		boolean isFinish = new File(SsjjFNUpdateManagerImpl.apkFilePath).exists();
		AlertDialog.Builder builder = getAlertDialogBuilder(context);
		if (!isFinish) { // 没下载完成
			builder.setTitle(UpdateConfig.MSG_FOUND_NEW_VER + ": " + SsjjFNUpdateManagerImpl.newVersion);
			builder.setMessage("" + newUpdateMsg);
		} else {
			builder.setTitle(UpdateConfig.MSG_DOWN_FINISH + "");
			builder.setMessage(UpdateConfig.MSG_PLEASE_INS + "");
		}

		builder.setPositiveButton((isFinish? UpdateConfig.MSG_INS : UpdateConfig.MSG_UPD) + "", new InstallClickListener(this, isFinish, ssjjfnupdateListener));
		builder.setNegativeButton(UpdateConfig.MSG_EXIT + "", new ExitClickListener(this, ssjjfnupdateListener));
		builder.setCancelable(false); // 设置点击屏幕Dialog不消失
		// The built dialog replaces whatever the shared dialog field held before.
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private AlertDialog dialog;

	/**
	 * 开始下载新版本
	 * 
	 * @param version
	 *            下载的版本信息
	 * @param callback
	 *            回调函数
	 */
	private void startDownload(final String url, final String version, final UpdateCallback callback) {
		// The callback is handed to a new DownloadThread that starts at once; this method returns
		// without waiting for the result.
		Thread thread = new DownloadThread(this, url, callback);
		thread.start();
	}
	
	/**
	 * Static, so the version in the dialog titles is shared by all instances; the shown methods
	 * only read it.
	 */
	static String newVersion = "";
	
	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder = null;
		
		// From API 11 on, the first nested AlertDialog class whose name ends in Builder is built
		// through its (Context, int) constructor with the device default light theme; any
		// reflection failure is swallowed and leaves builder null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Class<?>[] subClass = AlertDialog.class.getDeclaredClasses();

				for (Class<?> clz : subClass) {
					String className = clz.getName();
					if (className.endsWith("Builder")) {
						Class<?>[] paramTypes = { Context.class, int.class };
						Constructor<?> c = clz.getConstructor(paramTypes);
										
						builder = (AlertDialog.Builder) c.newInstance(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					
						break;
					}
				}

			} catch (Exception e) {

			}

		}

		// Fallback for older APIs or failed reflection, so callers never get null.
		if (null == builder) {
			builder = new AlertDialog.Builder(context);
		}

		return builder;
	}
	
	/**
	 * Same layout as showUpdateDialog, but the negative button means next time rather than exit,
	 * and outside touches are not explicitly blocked.
	 */
	final void showSimpleUpdateDialog(final SsjjFNUpdateListener ssjjfnupdateListener)
	{
		boolean isFinish = new File(SsjjFNUpdateManagerImpl.apkFilePath).exists();
		AlertDialog.Builder builder = getAlertDialogBuilder(context);
		if (!isFinish) { // 没下载完成
			builder.setTitle(UpdateConfig.MSG_FOUND_NEW_VER + ": " + SsjjFNUpdateManagerImpl.newVersion);
			builder.setMessage(newUpdateMsg);
		} else {
			builder.setTitle(UpdateConfig.MSG_DOWN_FINISH + "");
			builder.setMessage(UpdateConfig.MSG_PLEASE_INS + "");
		}

		builder.setPositiveButton((isFinish? UpdateConfig.MSG_INS : UpdateConfig.MSG_UPD) + "", new LaterClickListener(this, isFinish, ssjjfnupdateListener));
		builder.setNegativeButton(UpdateConfig.MSG_NEXT_TIME + "", new NextTimeClickListener(this, ssjjfnupdateListener));
		builder.setCancelable(false); // 设置点击屏幕Dialog不消失
		dialog = builder.create();
		dialog.show();
	}
	
	private Thread updateThread;
	private Runnable downloadTask;

	private void startUpdateThread() {
		// Each call wraps the same downloadTask in a fresh Thread and overwrites updateThread, so
		// the earlier thread reference is lost.
		updateThread = new Thread(downloadTask);
		updateThread.start();
	}

	/**
	 * Package-private progress state; the shown methods neither read nor write these fields.
	 */
	long totalBytes;
	long downloadedBytes;
	boolean canceled = false;

	final void showNormalProgressDialog(final SsjjFNUpdateListener ssjjfnupdateListener) {
		// Without mounted external storage the method shows a short toast, calls onNotSDCard and
		// returns before any dialog or thread is created.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, UpdateConfig.MSG_NOT_FOUND_SDCARD + "", Toast.LENGTH_SHORT).show();
			if (ssjjfnupdateListener != null) {
				ssjjfnupdateListener.onNotSDCard();
			}
			return;
		}
		AlertDialog.Builder builder1 = getAlertDialogBuilder(context);
		builder1.setTitle(UpdateConfig.MSG_VERSION_UPD + "");

		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		int padding1 = SsjjFNUtility.dp2px(context, 10);
		int padding2 = SsjjFNUtility.dp2px(context, 20);
		layout.setPadding(padding1, padding2, padding1, padding2);
		// A horizontal, determinate bar, so set progress values fill it proportionally.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		layout.addView(progressBar);

		builder1.setView(layout);
		builder1.setNegativeButton(UpdateConfig.MSG_CANCEL + "", new NormalCancelListener(this, ssjjfnupdateListener));
		builder1.setCancelable(false);
		loadingDialog = builder1.create();
		loadingDialog.show();
		
		if (ssjjfnupdateListener != null) {
			ssjjfnupdateListener.onNormalUpdateLoading();
		}

		// The download starts only after the dialog is visible and the listener has been told
		// loading began.
		startUpdateThread();
	}
	
	ProgressBar progressBar;

	final void installApk() {
		File temp = new File(SsjjFNUpdateManagerImpl.tempFilePath);
		File apk = new File(SsjjFNUpdateManagerImpl.apkFilePath);
		// The rename result is ignored; the existence check below decides whether to install, so a
		// failed rename with no earlier APK returns silently.
		temp.renameTo(apk);
		
		if(!apk.exists())
		{
			return;
		}
		UpdateUtil.insApp(context, apk.getAbsolutePath());
	}
	
	private String formatSize(long size)
	{
		// Truncates to whole kilobytes and switches to megabytes above 1024 kB; 3,000,000 bytes
		// gives 2929 kB and prints 2.86M, while 500,000 bytes prints 488k.
		int i = (int)(size / 1024);
		if(i > 1024)
		{
			float f = i / (float)1024;
			return String.format("%.2fM", f);
		}
		
		return i + "k";
	}
	
	Handler handler;

	/**
	 * Returns true when s1 is lower than s2, comparing dot-separated parts as integers; a part
	 * that is not a number throws NumberFormatException.
	 */
	final boolean isVersionLower(String s1, String s2) 
	{
		String[] arr1 = s1.split("\\.");
		String[] arr2 = s2.split("\\.");

		int size1 = arr1.length;
		int size2 = arr2.length;
		
		// With equal part counts, the first differing part decides, and fully equal versions
		// return false.
		if (size1 == size2) 
		{
			for (int i = 0; i < size1; i++) 
			{
				if ((Integer.valueOf(arr1[i]) < Integer.valueOf(arr2[i]))) 
				{
					return true;
				} 
				else if (Integer.valueOf(arr1[i]) > Integer.valueOf(arr2[i])) 
				{
					return false;
				}
				
				if(i == size1 - 1)
				{
					return false;
				}
			}
		}
		else
		{
			int maxsize = size1 > size2 ? size2 : size1;
			for(int i = 0; i < maxsize; i ++)
			{
				if ((Integer.valueOf(arr1[i]) < Integer.valueOf(arr2[i]))) 
				{
					return true;
				} 
				else if (Integer.valueOf(arr1[i]) > Integer.valueOf(arr2[i])) 
				{
					return false;
				}
				
				if(i == maxsize - 1)
				{
					// The common prefix is equal here, so the shorter s1 counts as lower: 1.2
					// against 1.2.1 is true, while 1.2.1 against 1.2 is false.
					return size1 <= size2;
				}
			}
		}
		
		// Reached only when no parts were compared, for example when a version splits into zero
		// parts.
		return false;
	}
	
	public void checkUpdInfo(Context context, String url, String key, SsjjFNUpdateListener ssjjfnupdateListener)
	{
		try {
			// Checking is handed to FNUpdateManager2 with false as the second argument; any
			// exception, including a failed cast when context is not an Activity, goes to
			// onException, where appending an empty string turns a null message into the text
			// null.
			FNUpdateManager2.getInstance().checkUpdate((Activity)context, false, new CheckUpdateCallback(this, ssjjfnupdateListener));
			
		} catch (Exception e) {
			e.printStackTrace();
			if(ssjjfnupdateListener != null)
			{
				ssjjfnupdateListener.onException(e.getMessage() + "");
			}
		}
	}
	
	@Deprecated
	public void checkUpdateInfo000(final Context context, final String url, final String key, final SsjjFNUpdateListener ssjjfnupdateListener)
	{	
		this.context = context;
		updateListener = ssjjfnupdateListener;

		try {
			// If the lookup fails, the error is only printed and apkSourceDir keeps its empty
			// default.
			apkSourceDir = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// 无网络
		if (!SsjjFNUtility.checkNet(this.context)) 
		{
			// The no-network outcome reaches the listener only through the handler message, and
			// nothing is downloaded.
			handler.sendEmptyMessage(UpdateHandler.NO_NET);
			return;
		}
		String versionName = "";
		try 
		{
			// 当前版本号
			versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName.trim();
			// The installed versionName is trimmed before it goes into VersionCheckCallback.
			startDownload(url, key, new VersionCheckCallback(this, url, versionName));
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			LogUtil.e("update err: " + e.getMessage());
			handler.sendEmptyMessage(UpdateHandler.VERSION_FAIL);
			return;
		}
	}
	
	/**
	 * Set in the constructor from MSG_CANCEL and used as the negative button text of the force
	 * progress dialog.
	 */
	private String cancelText;

	private String apkSourceDir = "";
	int progressValue;
	
	/**
	 * Mirrors showNormalProgressDialog but cancels through ForceCancelListener, blocks outside
	 * touches and reports onForceUpdateLoading.
	 */
	final void showForceProgressDialog(final SsjjFNUpdateListener ssjjfnupdateListener) 
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			Toast.makeText(context, UpdateConfig.MSG_NOT_FOUND_SDCARD + "", Toast.LENGTH_SHORT).show();
			if (ssjjfnupdateListener != null) 
			{
				ssjjfnupdateListener.onNotSDCard();
			}
			
			return;
		}
		
		AlertDialog.Builder builder1 = getAlertDialogBuilder(context);
		builder1.setTitle(UpdateConfig.MSG_VERSION_UPD + "");

		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		int padding1 = SsjjFNUtility.dp2px(context, 10);
		int padding2 = SsjjFNUtility.dp2px(context, 20);
		layout.setPadding(padding1, padding2, padding1, padding2);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		layout.addView(progressBar);
		builder1.setView(layout);
		builder1.setNegativeButton(cancelText, new ForceCancelListener(this, ssjjfnupdateListener));
		builder1.setCancelable(false);
		loadingDialog = builder1.create();
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		
		if (ssjjfnupdateListener != null) 
		{
			ssjjfnupdateListener.onForceUpdateLoading();
		}
		
		startUpdateThread();
	}
	
	SsjjFNUpdateListener updateListener;
	
	/**
	 * Result interface for startDownload; VersionCheckCallback is the only implementation passed
	 * in the shown code.
	 */
	interface UpdateCallback
	{
		void onResult(Bundle bundle);
		void onFinish();
	}
	
}
