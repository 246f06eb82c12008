/*
 * Event name strings for FN SDK login, logout, update-check and account-switch outcomes, held in
 * public static fields that are not final.
 */
package org.egret.launcher.king4399;

public class JSEvent {
    public static   String FN_LOGIN_SUCCESS ="fn_login_success" ;  //登录成功
    public static   String FN_LOGIN_LOGOUT="fn_login_logout" ;   //登出
    public static   String FN_LOGIN_ERROR="fn_login_error" ;   //登入异常
    public static   String FN_LOGIN_FAIL="fn_login_fail" ;  //登入失败
    public static   String FN_LOGIN_CANCEL="fn_login_cancel" ;  //登入取消
    public static   String FN_CHECK_UPDATE="fn_check_update" ;
    public  static String FN_SWITCH_USER = "fn_switch_user"; //切换帐号

}
