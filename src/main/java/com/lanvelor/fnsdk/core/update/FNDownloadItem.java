package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.util.ApkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One update offer, read from the update server's JSON object (keys in the README). The APK is
 * saved under the cache folder's fn_update/, which FNFileProvider serves to the installer; while
 * it downloads it is "<apk>.tmp", and the offer is kept as the resume record.
 */
public class FNDownloadItem {
    /**
     * Both the preferences file name and the key inside it.
     */
    static final String SAVE = "fn_update_save";

    private final Context context;
    private final String json;
    private String url = "";
    private String version = "";
    private String md5 = "";
    private String desc = "";
    private long size;
    private int forces;
    private boolean silent;
    private boolean showKf;
    private boolean noBrowser;
    public boolean needCoverChannel;

    /**
     * A body that is not a JSON object leaves every value empty: no update.
     */
    public FNDownloadItem(Context context, String json) {
        this.context = context;
        // Kept verbatim: save(true) stores exactly this text, and getSaved parses it back the same
        // way.
        this.json = json;
        try {
            JSONObject o = new JSONObject(json);
            url = o.optString(FNUpdateManager2.PARAM_URL);
            version = o.optString(FNUpdateManager2.PARAM_VERSION);
            md5 = o.optString(FNUpdateManager2.PARAM_MD5);
            desc = o.optString(FNUpdateManager2.PARAM_DESC);
            size = o.optLong(FNUpdateManager2.PARAM_SIZE);
            forces = o.optInt(FNUpdateManager2.PARAM_FORCE);
            silent = o.optBoolean("silent");
            showKf = o.optBoolean("showKf");
            noBrowser = o.optBoolean("noBrowser");
            needCoverChannel = o.optBoolean("coverChannel");
        } catch (JSONException e) {
            LogUtil.e("update info is not a json object: " + json);
        }
    }

    /**
     * A download url and a version above the installed one.
     */
    public boolean hasUpdate() {
        // Both url and version must be present; the offer counts only when cmpVersion puts it
        // strictly above the installed version.
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(version)
                && UpdateUtil.cmpVersion(version, ApkUtil.getAppVersion(context)) > 0;
    }

    /**
     * Download url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Version name.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Update notes.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Force level, 0 for a normal update.
     */
    public int getForces() {
        return forces;
    }

    /**
     * The key that tells whether a resume record is this offer's.
     */
    public String getKey() {
        // A change to url, version or md5 gives a new key, so a partial file left by another offer
        // is not resumed. For example, "u|1.2|abc" and "u|1.2|abd" give different keys.
        return SsjjFNUtility.md5(url + "|" + version + "|" + md5);
    }

    /**
     * True when the offer may not be fetched through the browser.
     */
    public boolean isNoBrowser() {
        return noBrowser;
    }

    /**
     * Part of this offer's package is already on disk.
     */
    public boolean isPartlyDownloaded() {
        return getHadDownloadedSize() > 0;
    }

    /**
     * Package size in bytes, 0 when the server gave none.
     */
    public long getSize() {
        return size;
    }

    public long getTotalSize() {
        return size;
    }

    public long getHadDownloadedSize() {
        FNDownloadItem saved = getSaved(context);
        // The temp file's length counts only when the stored record is this offer's; otherwise it
        // is 0 and the download starts from the first byte.
        return saved != null && saved.getKey().equals(getKey()) ? getTempFile().length() : 0;
    }

    public boolean isShowKf() {
        return showKf;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isDownloadSuccess() {
        return getApkFile().exists();
    }

    public File getApkFile() {
        return new File(getNewApk());
    }

    public String getAddress() {
        return getNewApk();
    }

    public String getNewApk() {
        // The name depends on version alone, so two offers with the same version share one APK and
        // one temp path.
        return new File(context.getCacheDir(), "fn_update/game_" + version + ".apk").getPath();
    }

    public String getNewApkMd5() {
        return md5;
    }

    File getTempFile() {
        return new File(getNewApk() + ".tmp");
    }

    /**
     * The resume record, or null.
     */
    static FNDownloadItem getSaved(Context context) {
        String json = context.getSharedPreferences(SAVE, Context.MODE_PRIVATE).getString(SAVE, null);
        // Null only when nothing is stored; a stored body that is not JSON still yields an item,
        // with every value empty.
        return json == null ? null : new FNDownloadItem(context, json);
    }

    /**
     * Keeps this offer as the resume record, or drops the record.
     */
    void save(boolean keep) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SAVE, Context.MODE_PRIVATE).edit();
        (keep ? editor.putString(SAVE, json) : editor.remove(SAVE)).apply();
    }

    /**
     * Drops the record and the partial package, so the next download starts from the first byte.
     */
    public void delSave() {
        save(false);
        getTempFile().delete();
    }

    @Override
    public String toString() {
        return json;
    }
}
