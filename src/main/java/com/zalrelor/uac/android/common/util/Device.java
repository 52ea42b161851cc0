/*
 * Reads identity values straight from Build and the secure settings. getDeviceModel and
 * getDeviceId can return null, and getDeviceId needs a non-null context.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class Device {

	/** 品牌，不会返回 null */
	public static String getBrand() {
		return (null == Build.BRAND) ? "" : Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 设备标识（ANDROID_ID） */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
