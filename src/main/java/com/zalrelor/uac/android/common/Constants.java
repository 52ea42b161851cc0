/*
 * Shared string keys, numeric codes, intent actions and colors used across the SDK's screens and
 * stored data. The class extends Params, so static members declared there can also be reached
 * through Constants. Most values are keys for intent extras or bundles, so their strings, not the
 * field names, are what get stored and looked up.
 */
package com.zalrelor.uac.android.common;

public class Constants extends Params {

	// 协议
	public static final String AGREEMENT_URL_COOLYUN = "http://passport.uac-provider.example/help/agreement.html";
	// 隐私条款
	public static final String PRIVACY_URL_COOLYUN = "http://passport.uac-provider.example/help/privacy.html";

	/* 个人中心 */
	public static final String WPA_PERSONCENTER_URL = "https://passport.uac-provider.example/mobile/ucenter?uid=%s&tkt=%s&from=sdk"; // 个人中心wap版接口

	// 品牌标识
	public static final String PKGNAME_ZALRELOR = "com.android.coolwind";
	/**
	 * Config.setUacBrand passes both package constants to SystemUtils.checkApkExist and tests this
	 * one first.
	 */
	public static final String PKGNAME_COOLPAD = "com.android.CPadAccount";
	/**
	 * Brand tokens must stay lowercase, because Config.setUacBrand matches them against the
	 * lowercased device brand.
	 */
	public static final String BRAND_COOLPAD = "coolpad";
	public static final String BRAND_ZUESIS = "zeusis";
	public static final String BRAND_COOL = "cool";
	public static final String BRAND_PLANET = "planet";

	// 通用常量
	public static final String KEY_UAC_BRAND = "uacbrand";//当前的品牌
	/**
	 * RnaDialogActivity puts appId into its result bundle under this key.
	 */
	public static final String KEY_APP_ID = "appId";
	public static final String KEY_RTKT = "rtkt";
	public static final String KEY_EVENT_ID = "eventId";
	public static final String KEY_SUPPORT_FINGER_THIS = "support_finger_this";
	public static final String KEY_IS_SHOW_CLOUD_SYNC = "is_show_cloud_sync";
	public static final String KEY_APP_PACKAGE_NAME = "key_app_package_name";
	public static final String KEY_IS_SHOW_CERTIFICATION = "is_show_certification";
	public static final String CERTIFICATION_SCREEN_SKIP = "skipCertificationScreen";//身份证认证界面跳过
	//设置单独界面访问时,判断AppId的种类
	public static final String APPID_SYNC = "1010001";
	/**
	 * App ids are kept as strings, so callers must compare them as text rather than as numbers.
	 */
	public static final String APPID_PAY = "1010023";
	
	/**
	 * This is Config's starting account type. Config switches to ACCOUNT_TYPE_ZALRELOR only when
	 * it finds the zalrelor package and not this one.
	 */
	public static final String ACCOUNT_TYPE_COOLPAD = "com.coolpad.uac";

    public static final String ACCOUNT_TYPE_ZALRELOR = "com.zalrelor.uac";

	/** ******登录回调**** */
	public static final String KEY_ACTIVITY_RESPONSE = "activityResponse";
	public static final String KEY_LOGIN_APP_INFO = "loginappinfo";
	public static final String KEY_UNBIND = "unbind";
	public static final String KEY_REQ_CODE = "requestCode";
	/**
	 * Request codes run from 100 to 104 and response codes from 110 to 111, so the two ranges do
	 * not overlap. New codes should keep it that way.
	 */
	public static final int REQ_CODE_GETTOKENIMPLICIT = 100;
	public static final int REQ_CODE_GETTOKENIMPLICITBYSWITCHACCOUNT = 101;
	public static final int REQ_CODE_GETAUTHCODE = 102;
	public static final int REQ_CODE_GETAUTHCODEBYSWITCHACCOUNT = 103;
	public static final int REQ_CODE_SHOWUSERINFO = 104;
	public static final String KEY_RES_CODE = "responseCode";
	public static final int RES_CODE_LOGIN = 110;
	public static final int RES_CODE_SWITCH_ACCOUNT = 111;
	public static final String KEY_STYLE = "style";// 标识UI显示格式
	/**
	 * The stored key is the string "responseDate", so readers must use this constant and not a
	 * spelling derived from the field name.
	 */
	public static final String KEY_RESPONSE_DATA = "responseDate";
	/**
	 * Style values are stored under KEY_STYLE, which holds the same string as FORWARD_STYLE, so
	 * both constants address one extra.
	 */
	public static final int STYLE_DEFAULT = 100;
	public static final int STYLE_NO_TITLEBAR_FULLSCREEN = 101;
	public static final String KEY_SUPPORT = "support";
	public static final String ONLY_UAC_LOGIN = "onlyuaclogin";
	public static final String UAC_LOGIN = "uaclogin";

	public static final String KEY_BINDPHONE_STEP = "steps";
	public static final String KEY_BINDPHONE_ACTIVATECODE = "bindactivateCode";
	public static final String KEY_BINDPHONE_GETAUTHCODE = "getauthcode";
	public static final String KEY_BINDPHONE_BINDPHONE = "bindphone";

	/** ********OAuth2.0**** */
	public static final String KEY_LOGINED_APP = "loginapp";
	public static final String KEY_ACCOUNT_LEVEL = "accountlevel";
	public static final String KEY_ACCOUNT_LEVEL_FORMAL = "formal";// 正式
	public static final String KEY_ACCOUNT_LEVEL_TMP = "tmp";// 临时用户
	public static final String KEY_APP_NAME = "appname";
	// 第三方账号信息
	public static final String KEY_THIRD_APP_NAME = "tappname";
	public static final String KEY_THIRD_BINDED = "binded";
	public static final String KEY_THIRD_NICKNAME = "tnickname";
	public static final String KEY_THIRD_UID = "tuid";
	public static final String KEY_APP_LOGOURL = "applogo";
	public static final String KEY_APP_SCOPE = "scope";
	public static final String KEY_APP_SCOPEDISCRIBE = "scopediscribe";
	public static final String KEY_APP_AUTHORIZE = "Authorize";
	
	
	public static final int KEY_MMS_COUNTDOWN = 60;
	public static final int KEY_AUTO_OAUTH2=5;
	/** ******WebViewActivity**** */

	public static final String KEY_RCODE = "error";
	/**
	 * KEY_RCODE stores the result code under the string "error", next to the message under
	 * "message".
	 */
	public static final String KEY_RMESSAGE = "message";

	/** ******绑定手机**** */
	public static final String KEY_LOGIN = "login";
	public static final String KEY_COUNTDOWN = "countdown";

	// 登录完成页面
	public static final String CALL_TYPE = "callType";
	/**
	 * CALL_TYPE takes only these two values, 0 and 1.
	 */
	public static final int NO_LOGIN_COMPLETE = 0;
	public static final int LOGIN_COMLETE = 1;

	// 绑定类型
	public static final String BIND_TYPE = "bindType";
	/**
	 * BIND_TYPE values start at 0, with phone as 0 and mail as 1.
	 */
	public static final int BIND_PHONE_TYPE = 0;
	public static final int BIND_MAIL_TYPE = 1;

	// 个人中心
	public static final String MODIFY_TYPE = "modify_type";
	/**
	 * Modify types run from 1 to 5, and 0 is not assigned to any screen.
	 */
	public static final int MODIFY_NICKNAME_TYPE = 1;
	public static final int MODIFY_SIGN_TYPE = 2;
	public static final int MODIFY_GENDER_TYPE = 3;
	public static final int MODIFY_BIRTHDAY_TYPE = 4;
	public static final int MODIFY_SCHOOL_TYPE = 5;
	// 找回密码
	public static final String FORWARD_ACCOUNT = "account";
	/**
	 * FORWARD_NO_SKIP and FORWARD_CAN_SKIP, 0 and 1, are the two values this style takes.
	 */
	public static final String FORWARD_STYLE = "style";
	public static final int FORWARD_NO_SKIP = 0;
	public static final int FORWARD_CAN_SKIP = 1;

	// ****Bean中提取出来的字段***************************************************************
	public static final String KEY_ACCOUNTID = "accountid";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_BINDINFO = "bindinfo";
	public static final String KEY_DECPASSWORD = "decpassword";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LOGIN_SOURCESCREEN = "loginsourcescreen";

	// 个人信息字段
	public static final String KEY_GENDER = "gender";
	/**
	 * RnaDialogActivity sends the birthday taken from the card number under this key, formatted as
	 * year-month-day with dashes.
	 */
	public static final String KEY_BIRTHDAY = "birthday";
	public static final String KEY_FULLNAME = "fullname";
	public static final String KEY_AGE = "age";
	public static final String KEY_SIGNATURE = "mood";
	public static final String KEY_AVATAR_URL = "headimage";
	public static final String KEY_AVATAR_HD_URL = "highDefUrl";
	public static final String KEY_EDUCATION = "education";
	public static final String KEY_GRADUATED_UNIVERSITY = "graduatedUniversity";
	public static final String KEY_PROFESSION = "profession";
	public static final String KEY_COMPANY = "company";
	public static final String KEY_POSITION = "position";
	public static final String KEY_CITY = "city";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_POSTCODE = "postcode";
	// 绑定信息
	public static final String KEY_BIND_PHONE = "phone";
	public static final String KEY_BIND_EMAIL = "email";
	/**
	 * The QQ, Sina Weibo and MSN keys carry a "Binded" suffix in their strings, unlike the phone
	 * and email keys above.
	 */
	public static final String KEY_BIND_QQ = "qqBinded";
	public static final String KEY_BIND_SINAWEIBO = "sinaWeiboBinded";
	public static final String KEY_BIND_MSN = "msnBinded";
	//可切换账号
	public static final String KEY_ACCOUNT_CAN_CHANGE = "account_can_change";

	//来源
	public static final String KEY_FROM = "from";
	/**
	 * Value for the KEY_FROM extra when a screen is opened from the SDK.
	 */
	public static final String KEY_FROM_UAC_SDK = "uac_sdk";
	//显示绑定信息
	public static final String KEY_SHOWBIND_TYPE = "showbindtype";
	public static final String KEY_SHOW_TYPE_PHONE = "bindtypephone";
	public static final String KEY_SHOW_TYPE_EMAIL = "bindtypeemail";
	//登录解绑
	public static final String KEY_SHOW_TYPE_UNPHONE = "unbindtypephone";
	public static final String KEY_SHOW_TYPE_UNEMAIL = "unbindtypeemail";
	//游戏助手提示用户
	public static final String KEY_SHOW_GAMEASSIST_PROMPT = "gameassistprompt";
	public static final String KEY_SHOW_GAMEASSIST_BTNNAME = "btnname";

	//手环相关
	public static final String KEY_TO = "to";
	public static final String KEY_DEVICELIST = "deviceList";
	//携带的特殊动作
	public static final String KEY_EXTRAACTION = "extraaction";
	public static final String KEY_EXTRAACTION_RECOVERY = "extraaction_recovery";
	
	//记录来源的数据
	public static final String KEY_FROM_GAMEASSIST = "gameassist";
	/**
	 * Source marks are plain strings compared as values. This one has the form of a package name,
	 * unlike the other single-word marks.
	 */
	public static final String KEY_FROM_MMS = "com.android.mms";
	public static final String KEY_FROM_WIZARD = "wizard";
	public static final String KEY_FROM_ZALRELOR = "zalrelor";
	public static final String KEY_FROM_DESKTOP = "desktop";
	public static final String KEY_FROM_SIMBROADCAST = "simbroadcast";
	public static final String KEY_FROM_PERSONALCENTER = "personalCenter";
	public static final String KEY_FROM_SETTINGS = "settings";
	public static final String KEY_FROM_GAME = "game";

	/***************** action *************************/
	public static final String ACTION_ACCESS_SSO = "com.zalrelor.uac.ACCESS_SSO";
	/**
	 * Intent actions match only as exact, case-sensitive strings, so the mixed casing, as in
	 * ACCESS_SSO and modify_basicInfo, must be kept exactly as written.
	 */
	public static final String ACTION_START_SSO = "com.zalrelor.uac.START_SSO";
	public static final String ACTION_UAC_DIRE_LOGOUT = "com.zalrelor.uac.dire.LOGOUT";// 直接退出认证
	public static final String ACTION_UAC_LOGIN = "com.zalrelor.uac.LOGIN";// 登录UAC
	public static final String ACTION_UAC_LOGOUT = "com.zalrelor.uac.LOGOUT";// 退出UAC
	public static final String ACTION_UAC_MODIFY_BASICINFO = "com.zalrelor.uac.modify_basicInfo";//基本信息界面
	public static final String ACTION_UAC_MODIFY_HEADICON = "com.zalrelor.uac.modify_headIcon";//基本信息界面头像设置界面
	public static final String ACTION_UAC_AUTHENTICATE = "com.zalrelor.uac.AUTHENTICATE";//单独注册的Activity
	public static final String ACTION_ACCESS_UAC = "com.zalrelor.uac.ACCESS_UAC";// 进入个人中心
	public static final String ACTION_SPLASH_UAC = "com.zalrelor.uac.SPLASH_UAC";// 闪屏广告
	public static final String ACTION_ACCESS_ACCOUNT = "com.zalrelor.uac.ACCESS_ACCOUNT";// uac登录页

	// 正式uac的颜色
	public static final int WHITE_TEXT_COLOR = 0xFFFFFFFF;
	/**
	 * Colors are ARGB ints whose top byte FF makes them fully opaque. They can be passed directly
	 * to Android color setters.
	 */
	public static final int MAIN_TEXT_COLOR = 0xFF4C4C4C;
	public static final int GREY_TEXT_COLOR = 0xFF808080;
	public static final int BLUE_TEXT_COLOR = 0xFF434BA0;
	public static final int RED_TEXT_COLOR = 0xFFFF0000;
	public static final int HINT_TEXT_COLOR = 0xFFC0C0C0;
	
	public static final int MAIN_TEXT_SIZE = 16;//正式uac文字大小
	public static final int BLUE_TEXT_ZEUSIS = 0xFF1BC1FF;//定位蓝

	// 三方登录类型
	public final static int LOGIN_TYPE_QQ = 1;
	/**
	 * Third-party login types are numbered from 1 to 5, and 0 is not assigned.
	 */
	public final static int LOGIN_TYPE_LESHI = 2;
	public final static int LOGIN_TYPE_WEIBO = 3;
	public final static int LOGIN_TYPE_WEIXIN = 4;
	public final static int LOGIN_TYPE_ALIPAY = 5;
	
}
