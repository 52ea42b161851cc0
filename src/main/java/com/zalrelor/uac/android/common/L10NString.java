/*
 * Looks up UI text by resource name in the current package and formats it when arguments are
 * passed; for example, getString("umgr_oauth2_account_format", acct) fills that format string's
 * placeholder with acct.
 */
package com.zalrelor.uac.android.common;

import android.content.Context;

import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 界面文字：key 即字符串资源名（res/values/strings_*.xml），有参数时按参数格式化
 */
public class L10NString {

	private static final String TAG = "L10NString";

	/**
	 * 找不到资源（或尚无 Context）时返回 key 本身
	 */
	public static String getString(String key, Object... args) {
		Context context = ContextUtils.getContext();
		if (null == context || null == key) {
			return key;
		}
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		if (0 == id) {
			LogUtil.w(TAG, "[key:" + key + "] string not found");
			return key;
		}
		// Without arguments the raw string is returned unformatted, so a literal % in it is left
		// as is.
		if (null == args || args.length <= 0) {
			return context.getString(id);
		}
		return context.getString(id, args);
	}
}
