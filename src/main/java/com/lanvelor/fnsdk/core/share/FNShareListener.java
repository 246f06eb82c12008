package com.lanvelor.fnsdk.core.share;

/**
 * The outcome of a share.
 */
public interface FNShareListener {
    /**
     * Called once the target app is started, not when the share is posted.
     */
    void onSucceed(FNShareItem item);

    void onFail(FNShareItem item, String errMsg);

    void onCancel(FNShareItem item);
}
