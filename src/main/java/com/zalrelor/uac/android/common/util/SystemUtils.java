/*
 * Collects device and environment queries: installed-package checks, screen orientation, active
 * network, a cache directory, device identity and the default SIM's identifiers. The network and
 * SIM lookups catch exceptions and turn them into null, false or an empty string, so callers never
 * see a failure from those system services.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zalrelor.uac.android.common.Constants;

import java.io.File;

/**
 * 系统相关工具
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	public static boolean checkApkExist(Context context, String packageName) {
		return SystemPropertiesUtil.isAPKInstalled(context, packageName);
	}

	/**
	 * 装有系统账号应用（酷派或 zalrelor 账号包）时为 true，此时使用系统账号
	 */
	public static boolean checkSsoEnable(Context context, Bundle input) {
		// True as soon as either of the two account packages named in Constants is installed; the
		// first package is checked first.
		return checkApkExist(context, Constants.PKGNAME_COOLPAD)
				|| checkApkExist(context, Constants.PKGNAME_ZALRELOR);
	}

	public static boolean isScreenLandscape(Context context) {
		return Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		} catch (Exception e) {
			LogUtil.w(TAG, "get active network failed(Exception)" + e);
			return null;
		}
	}

	public static boolean isConnectNet(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// An active network that is still connecting gives false.
		return null != info && info.isConnected();
	}

	/** "wifi"、"mobile"，无网络时返回 "" */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (null == info || !info.isConnected()) return "";
		// Any connected type other than TYPE_WIFI, such as ethernet, is reported as "mobile".
		return (ConnectivityManager.TYPE_WIFI == info.getType()) ? "wifi" : "mobile";
	}

	/**
	 * 头像等缓存目录（外部缓存优先，否则内部缓存），不存在时创建
	 */
	public static String getExtCacheDirectory() {
		Context context = ContextUtils.getContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable, so the internal
		// cache is used instead. Either way the result is a "uac" subfolder, and ContextUtils must
		// already hold a context.
		if (null == dir) dir = context.getCacheDir();
		dir = new File(dir, "uac");
		if (!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getDeviceId(Context context) {
		return Device.getDeviceId(context);
	}

	public static String getDeviceModel() {
		return Device.getDeviceModel();
	}

	public static String getDeviceType() {
		return "android";
	}

	/**
	 * 默认 SIM 卡信息，无卡或无权限时返回 null
	 */
	public static SimInfo getDefaultSimInfo(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SIM that is locked or not yet ready counts as absent and gives null.
			if (null == tm || TelephonyManager.SIM_STATE_READY != tm.getSimState()) return null;
			// Either value may still be null or empty; EasyActivateHelper then falls back from the
			// subscriber id to the serial.
			return new SimInfo(tm.getSimSerialNumber(), tm.getSubscriberId());
		} catch (Exception e) {
			LogUtil.w(TAG, "get sim info failed(Exception)" + e);
			return null;
		}
	}

	/**
	 * Holds the SIM serial (ccid) and subscriber id (imsi) read at one moment; both fields are
	 * final.
	 */
	public static class SimInfo {

		private final String ccid;
		private final String imsi;

		public SimInfo(String ccid, String imsi) {
			this.ccid = ccid;
			this.imsi = imsi;
		}

		public String getCCID() {
			return ccid;
		}

		public String getIMSI() {
			return imsi;
		}
	}
}
