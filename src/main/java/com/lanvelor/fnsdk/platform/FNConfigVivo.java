package com.lanvelor.fnsdk.platform;

/**
 * The vivo channel's settings. Keys are placeholders that a release build fills in.
 */
public class FNConfigVivo {
    /**
     * Empty until a release build fills them; FNConfig receives copies of these ids.
     */
    public static String fn_gameId = "";
    public static String fn_platformId = "";
    public static String fn_platformTag = "vivo";
    /** With the limit on, a pay call within payTimeSpan milliseconds of the last one fails. */
    public static boolean isOpenPayTimeLimit = true;
    /**
     * Milliseconds as text: "3000" allows one pay call per three seconds.
     */
    public static String payTimeSpan = "3000";
    /** Where vivo tells the FN order server that an order is paid. */
    public static String notifyUrl = "https://fnorder.example/api/notify/vivo";
    /** This game is free to play: no licence check. */
    public static boolean isPaidGame = false;
    public static String paidGamePublicKey = "YOUR_PAID_GAME_PUBLIC_KEY";
    /** Signs the pay orders. */
    public static String appKey = "YOUR_APP_KEY";
}
