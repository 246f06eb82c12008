package com.lanvelor.fnsdk.core.update;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The download engine behind FNUpdateManager2. Callbacks come on the main thread:
 * CODE_DOWNLOAD_PROGRESS {progress, cursize, totalsize}, CODE_DOWNLOAD_SUCCESS {tempfile},
 * CODE_DOWNLOAD_FAIL (the message is shown) and CODE_DOWNLOAD_CANCEL.
 */
public abstract class AbsUpdateModel {
    /**
     * 0: the downloaded package's md5 is checked.
     */
    public int type = 0;

    /**
     * clearDownload walks this list, so a subclass has to add every item it downloads.
     */
    final List<FNDownloadItem> items = new ArrayList<FNDownloadItem>();

    /**
     * The offer whose download runs in this process, or null.
     */
    static volatile FNDownloadItem underWay;

    /**
     * The stored resume record while its download runs in this process or once its package is
     * finished; a record that an earlier run left unfinished is resumed through the update dialog.
     */
    public static ArrayList<FNDownloadItem> getCheckDownloadItems(Context context) {
        ArrayList<FNDownloadItem> list = new ArrayList<FNDownloadItem>();
        FNDownloadItem saved = FNDownloadItem.getSaved(context);
        // Read once, so the volatile value cannot change between the null check and getKey.
        FNDownloadItem running = underWay;
        // && binds tighter than ||: the record is kept when finished, or when the running download
        // has the same key.
        if (saved != null && (saved.isDownloadSuccess() || running != null && running.getKey().equals(saved.getKey()))) {
            list.add(saved);
        }
        return list;
    }

    /**
     * Downloads item.getUrl(), resuming from the record when it is this item's.
     */
    public abstract void startDownload(Context context, FNDownloadItem item, SsjjFNListener listener);

    /**
     * Stops the running download; the record stays, so the next start resumes.
     */
    public abstract void pauseDownload();

    /**
     * Stops the running download and drops the record. The items stay known, so the flow can
     * still find the finished package.
     */
    public void clearDownload() {
        pauseDownload();
        for (FNDownloadItem item : items) {
            // save(false) drops the record; the item itself stays in the list.
            item.save(false);
        }
    }

    /**
     * The live list, not a copy.
     */
    public List<FNDownloadItem> getDownloadItems(Context context) {
        return items;
    }
}
