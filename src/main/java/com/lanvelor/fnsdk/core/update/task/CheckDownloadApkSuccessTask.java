/*
 * Verifies a finished APK download on a background thread and, on success, moves it to its final
 * path. The steps run in order: check that the context and the file exist, require a usable
 * expected MD5, compare digests when the update model's type is 0, optionally copy channel data
 * from the installed source APK into the download, and then rename. Each exit reports once to the
 * listener on the main thread, through notifySuccess or notifyCheckFailed, with the time elapsed
 * since construction. doInBackground returns an empty string on every path.
 */
package com.lanvelor.fnsdk.core.update.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.lanvelor.fnsdk.core.CommentHnadler;
import com.lanvelor.fnsdk.core.FNApkExDatTool;
import com.lanvelor.fnsdk.core.FNApkExDatToolV2;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.update.AbsUpdateModel;
import com.lanvelor.fnsdk.core.update.FNDownloadItem;
import com.lanvelor.fnsdk.core.util.ApkUtil;
import com.lanvelor.fnsdk.core.util.common.file.FNFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Params passed to execute are ignored; all inputs come from the constructor, and outcomes travel
 * only through CheckApkTaskListener.
 */
public class CheckDownloadApkSuccessTask extends AsyncTask<String, Void, String> {
    /**
     * Package-private, along with apkPath, so that CheckFailRunnable can read it when reporting a
     * failure.
     */
    CheckApkTaskListener listener;
    private Context context;
    private AbsUpdateModel updateModel;
    private FNDownloadItem downloadItem;
    String apkPath;
    long startTime;//开始时间
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even though
     * doInBackground does not.
     */
    private Handler handler;

    public interface CheckApkTaskListener {

        void onSuccess(String path, long costTime);

        void onCheckFail(String path, long costTime, String errorMsg);

    }

    public CheckDownloadApkSuccessTask(Context context, AbsUpdateModel updateModel, FNDownloadItem downloadItem, String apkPath, CheckApkTaskListener listener) {
        this.listener = listener;
        this.context = context;
        this.updateModel = updateModel;
        this.downloadItem = downloadItem;
        this.apkPath = apkPath;
        handler = new Handler(Looper.getMainLooper());
        // Timing starts at construction, so costTime also includes any wait before the task is
        // executed.
        startTime = System.currentTimeMillis();
    }

    protected String doInBackground(String... params) {
        if (context == null) {
            notifyCheckFailed("下载文件异常，！", System.currentTimeMillis() - startTime);
            return "";
        }
        File dataFile = new File(apkPath);
        if (!dataFile.exists()) {
            notifyCheckFailed("下载文件不存在，！", System.currentTimeMillis() - startTime);
            return "";
        }

        //验证md5，重命名
        String newApk = downloadItem.getNewApk();
        String newApkMD5 = downloadItem.getNewApkMd5();
        // Rejected before any hashing when null or 10 characters or fewer; for example, a
        // 10-character string fails here.
        if (newApkMD5 == null || newApkMD5.length() <= 10) {
            //MD5无效，直接返回
            notifyCheckFailed("更新信息MD5无效", System.currentTimeMillis() - startTime);
            return "";
        }
        String downMD5 = null;
        if (updateModel.type == 0) {
            //只有type为0时校验MD5
            downMD5 = SsjjFNUtility.md5(dataFile);
            // The comparison ignores case, and a null or blank computed digest is not treated as a
            // mismatch, so the check passes in that case. On a mismatch the saved progress is
            // deleted so that the next download starts over.
            if (downMD5 != null && downMD5.trim().length() > 0 && !newApkMD5.equalsIgnoreCase(downMD5)) {
                downloadItem.delSave();//删除依赖更新下载进度文件
                notifyCheckFailed("下载文件校验失败，为了您的下载安全，请您重新下载。", System.currentTimeMillis() - startTime);
                return "";
            }
        }

        //判断1.4 还是2.0签名
        LogUtil.i("是v2签名吗?：" + FNApkExDatToolV2.isV2Sign(apkPath));
        //覆盖channel信息
        if (downloadItem.needCoverChannel) {
            //一次需要覆盖的渠道信息
            FNApkExDatTool.FNApkExDat apkExDat = FNApkExDatTool.getApkExDat(ApkUtil.getSrcApkPath(context));
            // Stays false if any step throws, because the catch below swallows the Throwable, so
            // an exception ends as a failed check.
            boolean coverIsOk = false;
            try {
                if (apkExDat != null && apkExDat.hasExtData()) {
                    LogUtil.i("src apkexDat:" + apkExDat.data);
                    // The writer depends on the download's signing scheme and, for a non-v2
                    // download, on the source APK's scheme: a v2 download uses the V2 writer, a
                    // non-v2 download with a v2 source uses FNApkExDatTool, and otherwise the
                    // source comment is copied.
                    if (FNApkExDatToolV2.isV2Sign(apkPath)) {//2.0
                        coverIsOk = FNApkExDatToolV2.writeApkExDatChannelV2Sign(dataFile, apkExDat.data);
                    } else {//1.4
                        //判断原包是否v2签名
                        if (FNApkExDatToolV2.isV2Sign(ApkUtil.getSrcApkPath(context))) {
                            coverIsOk = FNApkExDatTool.writeFNApkExDat(dataFile, apkExDat.data);
                        } else {
                            coverIsOk = copyComment(ApkUtil.getSrcApkPath(context), apkPath);
                        }
                    }
                } else {
                    // Without source channel data, a v2 download is passed to parseSrcApk as both
                    // arguments, and a non-v2 download gets the source comment copied.
                    LogUtil.i("src apkexDat: is null");
                    if (FNApkExDatToolV2.isV2Sign(apkPath)) {
                        coverIsOk = FNApkExDatToolV2.parseSrcApk(apkPath, apkPath);
                    } else {
                        coverIsOk = copyComment(ApkUtil.getSrcApkPath(context), apkPath);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            LogUtil.i("cover channel is ok ?" + coverIsOk);
            if (!coverIsOk) {
                notifyCheckFailed("下载文件处理失败，为了您的安全，请您重新下载", System.currentTimeMillis() - startTime);
                return "";
            }
        }
        //重命名文件，删除原始文件
        boolean isRenameOk = dataFile.renameTo(new File(newApk));
        LogUtil.i("rename to: " + newApk + " -> " + isRenameOk);
        FNFileUtils.deleteFile(apkPath);
        if (!isRenameOk) {
            notifyCheckFailed("下载文件重命名失败，请重试下载。", System.currentTimeMillis() - startTime);
            return "";
        }
        notifySuccess(newApk, System.currentTimeMillis() - startTime);
        return "";
    }

    /**
     * 回主线程回调成功
     */
    private void notifySuccess(final String finalPath, final long cost) {
        // Posting keeps the listener call on the main thread; with a null listener the result is
        // dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(finalPath, cost);
                }
            }
        });
    }

    /**
     * 拷贝comment
     */
    private boolean copyComment(String srcApkPath, String desApkPath) {
        try {
            LogUtil.i("Update comment");
            // A missing source comment becomes an empty array, so the destination comment is
            // overwritten with nothing rather than the copy failing; only an IOException yields
            // false.
            byte[] comment = CommentHnadler.readComment(new File(srcApkPath));
            if (comment == null) {
                comment = new byte[0];
            }
            CommentHnadler.updateComment(new File(desApkPath), comment);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 回主线程回调失败
     */
    private void notifyCheckFailed(final String msg, final long cost) {
        // CheckFailRunnable reports the task's original apkPath, not the renamed path.
        handler.post(new CheckFailRunnable(this, cost, msg));
    }

}
