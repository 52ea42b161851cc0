/*
 * Maps a result code to prompt text by building a string resource name from the code and resolving
 * it in the current package.
 */
package com.zalrelor.uac.android.common;

import android.content.Context;

import com.zalrelor.uac.android.common.util.ContextUtils;

/**
 * 结果码对应的提示文字，资源名 uac_rcode_<code>（-1 为 uac_rcode_m1），见 strings_common.xml
 */
public class PromptResource {

	/**
	 * 返回提示文字（方法名沿用旧称）；未知结果码或尚无 Context 时返回 ""。
	 * 3000-3999 的网络/HTTP 状态错误没有专门文字时使用 3000 的通用网络错误提示。
	 */
	public static String getResId(int rcode) {
		Context context = ContextUtils.getContext();
		if (null == context) {
			return "";
		}
		int id = getId(context, rcode);
		// For example, 3404 with no uac_rcode_3404 resource falls back to uac_rcode_3000, while
		// 5404 without its own resource gives "".
		if (0 == id && rcode >= 3000 && rcode < 4000) {
			id = getId(context, 3000);
		}
		return (0 == id) ? "" : context.getString(id);
	}

	private static int getId(Context context, int rcode) {
		// For a negative code the minus sign becomes "m", so -12 becomes uac_rcode_m12.
		String name = "uac_rcode_" + (rcode < 0 ? "m" + (-rcode) : String.valueOf(rcode));
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
