/*
 * Null-tolerant helpers for moving values between Bundle, Intent extras and JSONObject. Reads
 * return the default when the container or key is absent, and writes do nothing on a null
 * container. String reads convert any stored type with String.valueOf. The bundle-to-bundle and
 * bundle-to-intent copies go through pick, which keeps String, int, long and boolean types.
 * bundle2JSON and toString render a whole bundle.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundle / Intent / JSONObject 存取，取不到时返回 null 或默认值
 */
public class KVUtils {

	private static final String TAG = "KVUtils";

	public static String get(Bundle bundle, String key) {
		return get(bundle, key, null);
	}

	public static String get(Bundle bundle, String key, String def) {
		// A key present with a null value also gives def; an int 5 gives "5".
		if (null == bundle || !bundle.containsKey(key)) return def;
		Object value = bundle.get(key);
		return (null == value) ? def : String.valueOf(value);
	}

	public static String get(Intent intent, String key) {
		// Reads through getExtras, so an intent without extras gives null.
		return (null == intent) ? null : get(intent.getExtras(), key);
	}

	public static String get(JSONObject jo, String key) {
		// Missing keys and JSON null both give null. Other values come back as optString text; for
		// example, true gives "true".
		return (null == jo || jo.isNull(key)) ? null : jo.optString(key, null);
	}

	public static boolean getBoolean(Bundle bundle, String key, boolean def) {
		// Bundle.getBoolean also returns def when the key holds a value of another type, and
		// getInt behaves the same way.
		return (null == bundle) ? def : bundle.getBoolean(key, def);
	}

	public static int getInt(Bundle bundle, String key, int def) {
		return (null == bundle) ? def : bundle.getInt(key, def);
	}

	public static int getInt(Intent intent, String key, int def) {
		return (null == intent) ? def : intent.getIntExtra(key, def);
	}

	public static void put(Bundle bundle, String key, String value) {
		if (null != bundle) bundle.putString(key, value);
	}

	public static void put(Bundle bundle, String key, int value) {
		if (null != bundle) bundle.putInt(key, value);
	}

	public static void put(Bundle bundle, String key, long value) {
		if (null != bundle) bundle.putLong(key, value);
	}

	public static void put(Bundle bundle, String key, boolean value) {
		if (null != bundle) bundle.putBoolean(key, value);
	}

	public static void put(Intent intent, String key, String value) {
		if (null != intent) intent.putExtra(key, value);
	}

	public static void put(Intent intent, String key, int value) {
		if (null != intent) intent.putExtra(key, value);
	}

	public static void put(Intent intent, String key, boolean value) {
		if (null != intent) intent.putExtra(key, value);
	}

	/**
	 * 把 src 中的 key 拷贝到 dst，保持原类型；src 中没有该 key 时不做处理
	 */
	public static void put(Bundle dst, Bundle src, String key) {
		Bundle one = pick(src, key);
		// putAll of the one-entry bundle replaces any value dst already held under key.
		if (null != dst && null != one) dst.putAll(one);
	}

	public static void put(Intent dst, Bundle src, String key) {
		Bundle one = pick(src, key);
		if (null != dst && null != one) dst.putExtras(one);
	}

	public static void put(Intent intent, Bundle extras) {
		if (null != intent && null != extras) intent.putExtras(extras);
	}

	public static void put(JSONObject jo, String key, String value) {
		try {
			if (null != jo) jo.put(key, value);
		} catch (JSONException e) {
			LogUtil.e(TAG, "put json failed(JSONException)", e);
		}
	}

	/**
	 * Bundle 转 JSON 文本，值一律按字符串
	 */
	public static String bundle2JSON(Bundle bundle) throws JSONException {
		JSONObject jo = new JSONObject();
		if (null != bundle) {
			for (String key : bundle.keySet()) {
				// Each value passes through get, so an int 3 becomes "3". A key whose value is
				// null is left out, because putting null into a JSONObject removes that key.
				jo.put(key, get(bundle, key));
			}
		}
		return jo.toString();
	}

	public static String toString(Bundle bundle) {
		if (null == bundle) return "null";
		StringBuilder sb = new StringBuilder("{");
		for (String key : bundle.keySet()) {
			// Values print with their own toString, for example {uid=7;name=a;}; the result is
			// readable text, not parseable JSON.
			sb.append(key).append('=').append(bundle.get(key)).append(';');
		}
		return sb.append('}').toString();
	}

	private static Bundle pick(Bundle src, String key) {
		if (null == src || !src.containsKey(key)) return null;
		Object value = src.get(key);
		Bundle one = new Bundle();
		if (value instanceof String) one.putString(key, (String) value);
		else if (value instanceof Integer) one.putInt(key, (Integer) value);
		else if (value instanceof Long) one.putLong(key, (Long) value);
		else if (value instanceof Boolean) one.putBoolean(key, (Boolean) value);
		else one.putString(key, null);
		return one;
	}
}
