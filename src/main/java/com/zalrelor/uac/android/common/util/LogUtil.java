/*
 * Thin wrappers over android.util.Log. Each message goes through String.valueOf, so a null message
 * is logged as the text "null". Tag and throwable are passed on unchanged.
 */
package com.zalrelor.uac.android.common.util;

import android.util.Log;

/**
 * 日志输出，统一走 android.util.Log
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
