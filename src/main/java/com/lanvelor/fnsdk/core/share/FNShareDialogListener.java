package com.lanvelor.fnsdk.core.share;

/**
 * What happens to the dialog that offers a list of platforms.
 */
public interface FNShareDialogListener {
    void onClickShareTo(String platformName, FNShareItem item);

    void onCancel(FNShareItem item);

    void onShowSucc(FNShareItem item);

    /**
     * platformName holds all requested names joined by commas.
     */
    void onShowFail(FNShareItem item, String platformName);
}
