/*
 * Validation predicates for account, password, real name, id card and URL input. The class also
 * keeps a last-login time in PreferenceUtil that decides when SMS code login is required again.
 */
package com.zalrelor.uac.android.common.util;

import android.webkit.URLUtil;

import com.zalrelor.uac.android.common.Constants;

/**
 * 输入校验及登录时效
 */
public class ValidUtils {

	private static final String KEY_LOGIN_TIME = "logintime";

	/** 距上次登录超过该时长需重新用短信验证码登录（30 天） */
	private static final long LOGIN_PERIOD = 30L * 24 * 60 * 60 * 1000;

	public static boolean isUrlValid(String url) {
		return !TextUtils.isEmpty(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
	}

	/** 非空且不含空白 */
	public static boolean isAccountValid(String account) {
		// A space or tab anywhere, as in "a b", makes the account invalid.
		return !TextUtils.isEmpty(account) && !account.matches(".*\\s.*");
	}

	/** 密码 6-16 位 */
	public static boolean isPwdLengthValid(String pwd) {
		// Length counts UTF-16 chars, so "abcdef" is the shortest and 16 chars the longest
		// accepted.
		return null != pwd && pwd.length() >= 6 && pwd.length() <= 16;
	}

	/** 临时账号以 "tmp" 开头（Constants.KEY_ACCOUNT_LEVEL_TMP） */
	public static boolean isTemporaryAccount(String account) {
		return null != account && account.startsWith(Constants.KEY_ACCOUNT_LEVEL_TMP);
	}

	/** 2-20 个汉字，可含间隔号 */
	public static boolean isRealNameValid(String name) {
		return null != name && name.matches("^[\\u4e00-\\u9fa5·]{2,20}$");
	}

	/** 15 位数字或 17 位数字加校验位 */
	public static boolean isIdCardValid(String idcard) {
		return null != idcard && idcard.matches("^(\\d{15}|\\d{17}[\\dXx])$");
	}

	/**
	 * 有登录记录且已超过 LOGIN_PERIOD 时为 true
	 */
	public static boolean isRequestVerificationCode() {
		long time = Long.parseLong(PreferenceUtil.getInstance().getString(KEY_LOGIN_TIME, "0"));
		// A missing key reads as "0", so a device with no saved login is never asked. A time saved
		// 31 days ago exceeds the 30-day period and returns true.
		return time > 0 && System.currentTimeMillis() - time > LOGIN_PERIOD;
	}

	public static void saveLoginTime() {
		// Stored as a decimal string of epoch milliseconds, which isRequestVerificationCode parses
		// back with Long.parseLong.
		PreferenceUtil.getInstance().putString(KEY_LOGIN_TIME, String.valueOf(System.currentTimeMillis()));
	}

	public static void resetLoginTime() {
		// After removal the check reads "0" and returns false until the next save.
		PreferenceUtil.getInstance().removeKey(KEY_LOGIN_TIME);
	}
}
