package com.lanvelor.fnsdk.core.update;

/**
 * Codes of the update check and of the model's download callbacks. The check's code is the one
 * UpdateInfoTask reports for an update; the others stay clear of FNUpdateManager2's own codes,
 * since FAIL and FINISH reach the same listener.
 */
public class UpdateConstants {
    public static final int CODE_CHECK_UPDATE = 0;
    /**
     * Download.post drops only PROGRESS after a pause. These values must stay distinct from one
     * another and from FNUpdateManager2's codes.
     */
    public static final int CODE_DOWNLOAD_PROGRESS = 20;
    public static final int CODE_DOWNLOAD_SUCCESS = 21;
    public static final int CODE_DOWNLOAD_FAIL = 22;
    public static final int CODE_DOWNLOAD_CANCEL = 23;
    public static final int CODE_DOWNLOAD_SIZE_SUCCESS = 24;
    public static final int CODE_UPDATE_FINISH = 25;
}
