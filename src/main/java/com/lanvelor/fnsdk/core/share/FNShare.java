/*
 * Shares content to social apps. PLATFORMS maps each platform name to an app package, and a
 * platform counts as available only when getPackageInfo finds that package. The single-platform
 * share sends ACTION_SEND to that package, with a subject, a text, and an optional image exposed
 * through FileProvider; it reports the outcome to the listener. The list share keeps only the
 * installed platforms, offers them in an AlertDialog, and passes the one picked to the single
 * share. init supplies the activity that getSurportList needs, and release dismisses the dialog
 * and drops that activity.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares to social apps: a platform is an app, reached by ACTION_SEND to its package. An image
 * goes through the FN file provider.
 */
public class FNShare {
    /** Platform name to the app's package. */
    public static final Map<String, String> PLATFORMS = new LinkedHashMap<String, String>();

    static {
        // Three entries; because this is a LinkedHashMap, this order is the order of both the
        // support list and the dialog items.
        PLATFORMS.put("wechat", "com.tencent.mm");
        PLATFORMS.put("qq", "com.tencent.mobileqq");
        PLATFORMS.put("weibo", "com.sina.weibo");
    }

    private static final FNShare instance = new FNShare();
    /**
     * Used only by getSurportList; both share methods take their own activity.
     */
    private Activity activity;
    private AlertDialog dialog;

    public static FNShare getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void release(Activity activity) {
        // The open dialog is dismissed before the activity reference is dropped, so no window is
        // left on it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        this.activity = null;
    }

    /** False also for a name that is no platform. */
    private static boolean isInstalled(Context context, String platform) {
        // Any exception, not only a missing package, counts as not installed.
        try {
            context.getPackageManager().getPackageInfo(PLATFORMS.get(platform), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The platforms whose app is installed; none before init. */
    public List<String> getSurportList() {
        List<String> list = new ArrayList<String>();
        for (String platform : PLATFORMS.keySet()) {
            if (activity != null && isInstalled(activity, platform)) {
                list.add(platform);
            }
        }
        return list;
    }

    public void share(Activity activity, String platform, FNShareItem item, FNShareListener listener) {
        // The listener must be non-null; a missing app is reported through onFail without starting
        // anything.
        if (!isInstalled(activity, platform)) {
            listener.onFail(item, "not installed: " + platform);
            return;
        }
        JSONObject values = item.values;
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PLATFORMS.get(platform));
        intent.putExtra(Intent.EXTRA_SUBJECT, values.getString("title"));
        // An item with a link key sends desc, a newline, then link; for example, desc "Hi" and
        // link "L" give "Hi\nL". Any other item sends its text value, which is null for an
        // image-only item.
        intent.putExtra(Intent.EXTRA_TEXT, values.containsKey("link")
                ? values.getString("desc") + "\n" + values.getString("link") : values.getString("text"));
        intent.setType("text/plain");
        try {
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under its configured paths; otherwise getUriForFile throws IllegalArgumentException,
            // which is reported through onFail.
            if (values.getString("imagePath") != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fn.fileprovider", new File(values.getString("imagePath"))));
                // Lets the receiving app read the content URI it is handed.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // With no activity able to take the intent, startActivity throws, and the message goes
            // to onFail.
            activity.startActivity(intent);
        } catch (Exception e) {
            listener.onFail(item, e.getMessage());
            return;
        }
        // Success means the target app was started, not that the user finished the share.
        listener.onSucceed(item);
    }

    /** Offers the installed ones of the platforms in a dialog, and shares to the one picked. */
    public void share(final Activity activity, List<String> platforms, final FNShareItem item,
                      final FNShareDialogListener dialogListener, final FNShareListener listener) {
        // The dialog's which index refers to this filtered list, not to the platforms argument.
        final List<String> names = new ArrayList<String>();
        for (String platform : platforms) {
            if (isInstalled(activity, platform)) {
                names.add(platform);
            }
        }
        if (names.isEmpty()) {
            // If nothing is installed, no dialog is shown, and every requested name is reported
            // comma-joined; for example, ["a","b"] gives "a,b".
            dialogListener.onShowFail(item, TextUtils.join(",", platforms));
            return;
        }
        // Each call replaces this field, so release dismisses only the latest dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The choice is reported before the share starts; the share's own outcome
                        // then goes to listener.
                        dialogListener.onClickShareTo(names.get(which), item);
                        share(activity, names.get(which), item, listener);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs on back or an outside touch, not when an item is picked, and tells both
                    // listeners.
                    @Override
                    public void onCancel(DialogInterface d) {
                        dialogListener.onCancel(item);
                        listener.onCancel(item);
                    }
                })
                .show();
        // Reported once show has returned.
        dialogListener.onShowSucc(item);
    }
}
