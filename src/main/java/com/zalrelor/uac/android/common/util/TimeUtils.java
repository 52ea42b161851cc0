/*
 * Formats the current moment in the default time zone. Locale.US keeps the digits ASCII whatever
 * the device locale is.
 */
package com.zalrelor.uac.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** 当前时间，yyyy-MM-dd HH:mm:ss */
	public static String nowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
