/*
 * Keeps one shared preferences file behind a singleton. init binds it, and every getter and setter
 * first calls pref(), which tries ContextUtils.getContext() if no init has succeeded yet. While no
 * context is available, reads return the caller's default and writes are dropped after a warning.
 * Writes use commit, so each put or remove finishes before it returns.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自用的 SharedPreferences；未 init 时使用 ContextUtils.getContext()
 */
public class PreferenceUtil {

	private static final String TAG = "PreferenceUtil";

	private static final String PREF_NAME = "uac_sdk_preference";

	private static final PreferenceUtil INSTANCE = new PreferenceUtil();

	private SharedPreferences pref = null;

	public static PreferenceUtil getInstance() {
		return INSTANCE;
	}

	public synchronized void init(Context context) {
		if (null != context) {
			// The application context is used so the stored preferences do not hold the caller's
			// context. A later init call rebinds pref.
			pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}

	private SharedPreferences pref() {
		if (null == pref) {
			init(ContextUtils.getContext());
		}
		if (null == pref) {
			LogUtil.w(TAG, "preference used before any context is set");
		}
		return pref;
	}

	public String getString(String key, String def) {
		SharedPreferences p = pref();
		return (null == p) ? def : p.getString(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		SharedPreferences p = pref();
		return (null == p) ? def : p.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		SharedPreferences p = pref();
		return (null == p) ? def : p.getInt(key, def);
	}

	public void putString(String key, String value) {
		SharedPreferences p = pref();
		if (null != p) p.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences p = pref();
		if (null != p) p.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences p = pref();
		if (null != p) p.edit().putInt(key, value).commit();
	}

	public void removeKey(String key) {
		SharedPreferences p = pref();
		if (null != p) p.edit().remove(key).commit();
	}
}
