/*
 * Names and codes used when calling the 4399 SDK: API version strings, assistant feature ids with
 * their Chinese display labels, result codes, parameter keys and API function names.
 */
package org.egret.launcher.king4399;

public class SpecialApi4399 {


	public static  final String Ssjj_SDK_API_VERSION = "3.7.14.0";
	public static  final String Ssjj_ASSI_API_VERSION = "3.7.6.0";




	public static class AssiFunc {


		/**
		 * Returns the Chinese label for a feature id. Any id outside the listed constants, for
		 * example 9999, falls through the switch to the label "新东西?".
		 */
		public  static  String getNameById(int id)
		{
			 String name = "新东西?";
			switch (id) {
			case SpecialApi4399.AssiFunc.SHARE_GAME:
				return  "分享游戏";
			case SpecialApi4399.AssiFunc.SHARE_IMG:
				return  "分享图片";
			case SpecialApi4399.AssiFunc.NOTICE:
				return  "通知";


			case SpecialApi4399.AssiFunc.WEB_ACTIVITY:
				return  "活动";
			case SpecialApi4399.AssiFunc.WEB_BBS:
				return  "论坛";
			case SpecialApi4399.AssiFunc.WEB_CHARGE:
				return  "充值";
			case SpecialApi4399.AssiFunc.WEB_HOME:
				return  "官网";
			case SpecialApi4399.AssiFunc.WEB_GIFT:
				return  "礼包";
			case SpecialApi4399.AssiFunc.WEB_USER:
				return  "个人中心";
			case SpecialApi4399.AssiFunc.SHOW_PIC:
				return  "图片";


			case SpecialApi4399.AssiFunc.MENU_HIDE:
				return  "隐藏";
			case SpecialApi4399.AssiFunc.SHOW_OCS:
				return  "客服";
			case SpecialApi4399.AssiFunc.SHOW_SOCIETY:
				return  "圈子";
			}

			return  name;
		}

		//分享
		public static final int SHARE_GAME = 1001;				//app分享, 分享游戏

		public static final int SHARE_IMG = 1002;				//图片分享



		/**
		 * Feature ids are grouped by their thousands digit: 1xxx share, 2xxx notice, picture and
		 * online-service pages, 3xxx web pages, 4xxx menu hiding and 5xxx the community page.
		 */
		public static final int NOTICE = 2001;					//平台通知页

		public static final int SHOW_PIC = 2002;				//图片展示页

		public static final int SHOW_OCS = 2003;				//在线客服页

		public static final int WEB_USER = 3001;				//个人中心

		public static final int WEB_BBS = 3002;					//论坛

		public static final int WEB_CHARGE = 3003;				//充值

		public static final int WEB_HOME = 3004;				//官网

		public static final int WEB_ACTIVITY = 3005;			//活动

		public static final int WEB_GIFT = 3006;				//礼包

		public static final int MENU_HIDE = 4001;				//隐藏

		public static final int SHOW_SOCIETY = 5001;			//圈子


	}


	/**
	 * CODE_SUCCEED is 1, the state value that FN.uploadBuryingPoint also treats as success.
	 */
	public static  final  int	CODE_FAILED = 0;		//操作失败
	public static  final    int 	CODE_SUCCEED = 1;		//操作成功
	public static  final  int	CODE_CANCLE = 2;			//操作取消
	public static  final    int 	CODE_LOADING = 3;




	/**
	 * The pay-support codes reuse the values 1 to 3 of the result codes above, so a number alone
	 * does not tell which set it belongs to. The two senseless-login codes continue at 4 and 5.
	 */
	public static  final  int CODE_PAY_SUPPORT = 1;		//支持充值
	public static  final int CODE_PAY_NOT_SUPPORT = 2;	//不支持充值
	public static  final  int CODE_PAY_GETCONFIG_NET_ERROR = 3;   //获取系统配置出现网络错误

	public static final 	 int 	CODE_SUCCESS_SENSELESS_UNBIND = 4;
	public static final 	 int 	CODE_SUCCESS_SENSELESS_BINDED = 5;


	/**
	 * API-level keys start with "4399_api_", and the parameter keys below start with
	 * "4399_param_".
	 */
	public static final  String KEY_ASSI_FUNCS = "4399_api_assi_funcs";

	public static final  String KEY_UPLOAD_LOADING_CURRENT_FUNCS = "4399_api_upload_loading_current_funcs" ;							//上传加载的进度
	public static final  String KEY_UPLOAD_LOADING_TOTAL_FUNCS = "4399_api_upload_loading_total_funcs" ;								//上传加载的大小




	/**
	 * These three gift-code keys carry the user's server id, the role name and the welfare code
	 * itself.
	 */
	public static final  String PARAM_KEY_GIFTCODE_SERVERID = "4399_param_giftcode_serverId";					//当前用户的服务器ID
	public static final  String PARAM_KEY_GIFTCODE_ROLENAME = "4399_param_giftcode_roleName";				//角色名字
	public static final  String PARAM_KEY_GIFTCODE_VALUE = "4399_param_giftcode_value";							//游戏福利码



	/**
	 * 分享的参数
	 */
	public static final   String PARAM_KEY_SHARE_TYPE        =	 "4399_param_share_type";								//分享类型
	public static final   String PARAM_KEY_SHARE_ITEM_TITLE   =  "4399_param_share_item_title";   			//分享标题
	public static final   String PARAM_KEY_SHARE_ITEM_DESC    = "4399_param_share_item_desc";					//分享描述
	public static final   String PARAM_KEY_SHARE_ITEM_LINK    = "4399_param_share_item_link";					//分享连接
	public static final   String PARAM_KEY_SHARE_ITEM_IMAGE_PATH = "4399_param_share_item_image_path";			//分享图片路径
	/**
	 * This share key sits with the title, description, link and image-path keys, but has no
	 * comment saying what it controls.
	 */
	public static final   String PARAM_KEY_SHARE_ITEM_IS_ADD_PARMS = "4399_param_share_item_is_add_params";



	 /**
    * 上传
    */
	public static final   String PARAM_KEY_UPLOAD_IS_SHRINK = "4399_param_upload_is_shrink";      				//上传前是否压缩图片
	/**
	 * The upload keys pair a picture path with a flag for shrinking the image before upload.
	 */
	public static final   String PARAM_KEY_UPLOAD_PICTURE = "4399_param_upload_picture";         				//上传图片路径

	public static final   String PARAM_KEY_QRC_URL = "4399_param_qrc_url";
	 /**
		 * 无感登陆参数
		 */
		public static final   String PARAM_KEY_SENSELESS_GET_BINDINFO = "4399_param_get_bindinfo";



	/**
	 * 无感登陆功能
	 */

	public static final  String  API_4399SenselessGetBindInfo = "4399SenselessGetBindInfo";
	/**
	 * The senseless-login API names go with PARAM_KEY_SENSELESS_GET_BINDINFO and with the
	 * bind-state codes 4 and 5 above.
	 */
	public static final  String  API_4399SenselessAccountSetFunc = "4399SenselessAccountSetFunc";
	public static final  String  API_4399SenselessIsSupportPay= "4399SenselessIsSupportPay";




	    //分享
	public static final  String  API_4399Share       = "4399Share";
	public static final  String  API_4399UploadPictureFunc       = "4399UploadPictureFunc";


	//福利代码
	public static final   String  API_4399GiftcodeUpload= "4399GiftcodeUpload";

	/**
	 * 获取支持助手的列表
	 */
	public static final   String  API_4399AssiSupportFunc= "4399AssiSupportFunc";
	/**
	 * Result codes for the assistant support-list call: 1 for success and 0 for failure, the same
	 * values as CODE_SUCCEED and CODE_FAILED.
	 */
	public static final   int CODE_4399_GET_ASSI_SUPPORT_LIST_SUCCEED = 1;
	public static final   int CODE_4399_GET_ASSI_SUPPORT_LIST_FAILED = 0;



	public static final   String  API_4399CheckAssiSupportFunc= "4399CheckAssiFupportFunc";

	/**
	 * 获取二维码
	 */
	public static final   String  API_4399LoginByQRCodeFunc= "4399LoginByQRCodeFunc";


	/**
	 * 认证二维码
	 */
	public static final   String  API_4399ConfirmQRCodeLoginFunc= "4399ConfirmQRCodeLoginFunc";


}
