/*
 * Null-checked string predicates. The varargs isEmpty treats a null array as empty, and the
 * pattern helpers reject null before matching.
 */
package com.zalrelor.uac.android.common.util;

import java.util.regex.Pattern;

/**
 * 字符串工具，null 安全
 */
public class TextUtils {

	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	public static boolean isEmpty(CharSequence s) {
		return null == s || s.length() <= 0;
	}

	/**
	 * 任意一个参数为空即返回 true
	 */
	public static boolean isEmpty(String... args) {
		// isEmpty() called with no arguments returns false, since the loop finds nothing empty.
		if (null == args) return true;
		for (String s : args) {
			if (isEmpty(s)) return true;
		}
		return false;
	}

	public static boolean equals(CharSequence a, CharSequence b) {
		return android.text.TextUtils.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return (null == a) ? (null == b) : a.equalsIgnoreCase(b);
	}

	public static boolean contains(String s, String sub) {
		return null != s && null != sub && s.contains(sub);
	}

	/** 11 位手机号，以 1 开头 */
	public static boolean isPhone(String s) {
		// For example, 13800000000 matches, while a leading + or any spaces fail.
		return null != s && PHONE.matcher(s).matches();
	}

	/** 非空且全为数字 */
	public static boolean isNumberic(String s) {
		// Uses Java's \d, so only ASCII digits count.
		return !isEmpty(s) && s.matches("\\d+");
	}
}
