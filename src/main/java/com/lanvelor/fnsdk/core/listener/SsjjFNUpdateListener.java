package com.lanvelor.fnsdk.core.listener;

/**
 * Outcomes of SsjjFNUpdateManagerImpl's update checks.
 */
public interface SsjjFNUpdateListener {
    void onNotSDCard();

    void onNormalUpdateLoading();

    void onForceUpdateLoading();

    void onException(String msg);

    /** An update was found; desc is its description. */
    void onUpdateFound(String desc);

    void onNoUpdate();

    void onCheckFailed(String msg);

    void onCancelNormalUpdate();

    /**
     * Also called when the force dialog's exit button closes the game's activity.
     */
    void onCancelForceUpdate();

    /** errorFile is the package's address, for a download by hand. */
    void onDownloadFailed(String errorFile);

    void onUpdateFinish();
}
