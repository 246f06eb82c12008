/*
 * Plain string constants with no logic. A changed text shows up wherever the constant is read.
 */
package com.lanvelor.fnsdk.core.update;

/**
 * Texts of SsjjFNUpdateManagerImpl's dialogs and toasts.
 */
public class UpdateConfig {
    public static final String MSG_NEW_UPD = "游戏有新版本了，请更新后继续游戏。";
    public static final String MSG_FORCE_UPD = "当前版本已停止使用，请更新后继续游戏。";
    public static final String MSG_CANCEL = "取消";
    public static final String MSG_FOUND_NEW_VER = "发现新版本";
    public static final String MSG_DOWN_FINISH = "下载完成";
    public static final String MSG_PLEASE_INS = "新版本已下载完成，请安装。";
    public static final String MSG_INS = "安装";
    public static final String MSG_UPD = "更新";
    public static final String MSG_EXIT = "退出";
    public static final String MSG_NEXT_TIME = "下次再说";
    public static final String MSG_NOT_FOUND_SDCARD = "未找到SD卡，无法下载更新";
    public static final String MSG_VERSION_UPD = "版本更新";
    /**
     * UpdateHandler shows this as a toast for its NO_NET message.
     */
    public static final String MSG_NO_NET = "网络不可用，请检查网络后重试";
}
