/*
 * Holds string constants used as keys and fixed values for login, logout, authentication, token
 * and profile-change parameters, plus one file name; it has no state and no methods. Several
 * constants share the same text, so a lookup by either name reaches the same entry.
 */
package com.zalrelor.uac.android.common;

public class Params {
	public static final String KEY_OPEN_ID = "openId";
	public static final String KEY_ACCESS_TOKEN = "accessToken";
	/**
	 * Keys are case-sensitive, so "taccesstoken" and "accessToken" name two separate entries.
	 */
	public static final String KEY_TACCESS_TOKEN = "taccesstoken";
	public static final String KEY_REFRESH_TOKEN = "refreshToken";
	public static final String KEY_EXPIRE_IN_MILLIS = "expireTimeMillis";
	public static final String KEY_AUTHCODE = "code";
	public static final String KEY_RNA_NAME = "key_rna_name";
	public static final String KEY_RNA_IDENTITY_CARD_NUMBER = "key_rna_identity_card_number";

	public static final String KEY_SCOPE = "scope";
	public static final String KEY_RESPONSE_TYPE = "responseType";
	/**
	 * RESPONSE_TYPE_CODE has the same text, "code", as KEY_AUTHCODE, so the two strings compare
	 * equal.
	 */
	public static final String RESPONSE_TYPE_TOKEN = "token";
	public static final String RESPONSE_TYPE_CODE = "code";
	public static final String KEY_SSO_ENABLED = "sso";

	public static final String KEY_SCREEN_ORIENTATION = "screenOrientation";

	public static final String KEY_LOGIN_TYPE = "loginType";
	
	/**如果有默认账户就默认登录***/
	public static final String LOGIN_TYPE_SYSTEM_ACCOUNT="system";
	/**弹出账号选择框***/
	public static final String LOGIN_TYPE_USER_CHOICE="uesr";
	/**保留登录老账户的能力, 如果是第一次登陆的用户就需要登录老帐户，强制显示登陆***/
	public static final String LOGIN_TYPE_NEW_ACCOUNT="new";

	/**如果有默认账户也展示出来***/
	public static final String LOGIN_TYPE_FOUCE="force";

	public static final String KEY_LOGOUT_TYPE = "logoutType";
	
	public static final String KEY_LOGOUT_APP_ACCOUNT = "is_logouta_app_account";
	
	/**默认退出，表示退出的时候不用弹出dialog***/
	public static final String LOGOUT_TYPE_DEFAULT = "default";
	/**表示退出的时候需要弹出选择dialog***/
	public static final String LOGOUT_TYPE_SHOW_DIALOG = "dialog";

	public static final String KEY_AUTHENTICATE_TYPE = "authenticateType";
	/**
	 * AUTHENTICATE_TYPE_TKT below and KEY_TKT both hold "tkt", so a check against either string
	 * matches the other.
	 */
	public static final String AUTHENTICATE_TYPE_PASSWORD = "pwd";
	public static final String AUTHENTICATE_TYPE_TKT = "tkt";
	public static final String KEY_UID = "uid";
	public static final String KEY_TUID = "tuid";
	public static final String KEY_TKT = "tkt";
	/**
	 * The key text is "username", not "account", so stored entries must be read under "username".
	 */
	public static final String KEY_ACCOUNT = "username";

	/**
	 * 登录方式
	 */
	public static final String KEY_LOGINSOURCE = "loginsource";

	/**
	 * 用户输入的帐号
	 */
	public static final String KEY_INPUTACCOUNT = "inputaccount";
	public static final String KEY_LOGINSOURCE_COOLPAD = "coolpad";

	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_TYPE = "type";
	/**
	 * Two change types are defined, "basic" and "userinfo", and each has its own pair of key and
	 * value entries, "change_key"/"change_value" and "userinfo_key"/"userinfo_value".
	 */
	public static final String KEY_CHANGETYPE = "changetype";
	public static final String KEY_CHANGETYPE_BASIC = "basic";
	public static final String KEY_CHANGETYPEKEY = "change_key";
	public static final String KEY_CHANGETYPEVALUE = "change_value";

	public static final String KEY_CHANGETYPE_USETINFO = "userinfo";

	public static final String KEY_USETINFO_KEY = "userinfo_key";

	public static final String KEY_USETINFO_VALUE = "userinfo_value";

	/** 用户是否绑定身份证 */
	public static final String KEY_BIND_IDCARD = "bind_idcard";

	public static final String KEY_OLDPASSWORD = "oldpassword";
	public static final String KEY_NEWPASSWORD = "newpassword";

	public static final String KEY_LOCAL_AVATAR_URL = "localAvatarUrl";

	/**
	 * Unlike the other constants, this one is a file name rather than a parameter key.
	 */
	public static final String HEAD_FILE_NAME = "faceImage.jpg";

	public static final String KEY_APP_ID = "appId";
	public static final String KEY_ID_CARD = "idcard";
	public static final String KEY_OAUTH_TYPE = "oauthtype";
	public static final String KEY_ID_CARD_SKIP = "idcardskip";

}
