/*
 * Holds the outcome of one request. A subclass implements execute to send it and can use zip,
 * unzip and parse, which fill json and rcode. The getters read top-level fields from that parsed
 * object and fall back to null, 0 or false while nothing has been parsed. reset clears every
 * result field so the agent can be run again. Builder assembles a flat JSON request body from
 * string pairs.
 */
package com.zalrelor.uac.android.common.http;

import android.net.Uri;
import android.os.Bundle;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次请求：子类负责发送，这里负责压缩和解析应答。
 * 应答格式 {"rcode":0,"message":"...", 其余字段平铺, 列表放在 "list"}；rcode 0 表示成功，
 * 失败时其余字段照样可读。
 */
public abstract class HTTPAgent {

	private static final String TAG = "HTTPAgent";

	protected Uri uri = null;
	protected String[] hosts = null;
	/**
	 * Starts at 1 so that ok() stays false until a response has been parsed with rcode 0; reset
	 * restores it.
	 */
	protected int rcode = 1;
	protected String response = null;
	protected byte[] responseByte = null;
	private JSONObject json = null;

	public HTTPAgent(Uri uri, String[] hosts) {
		this.uri = uri;
		this.hosts = hosts;
	}

	public abstract void execute();

	protected byte[] zip(String unzip) {
		try {
			return ZipUtils.gz(unzip.getBytes("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(TAG, "gzip failed(Exception)", e);
		}
		return null;
	}

	protected String unzip(byte[] zip) {
		try {
			byte[] data = ZipUtils.ungz(zip);
			return null == data ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			LogUtil.e(TAG, "ungzip failed(Exception)", e);
		}
		return null;
	}

	protected void reset() {
		rcode = 1;
		response = null;
		responseByte = null;
		json = null;
	}

	protected void parse(String response) {
		try {
			json = new JSONObject(response);
			rcode = json.getInt("rcode");
		} catch (JSONException e) {
			LogUtil.e(TAG, "[response:" + response + "] parse failed(JSONException)", e);
			// Set when the body is not a JSON object or has no integer rcode. In the second case
			// json stays set, so the getters can still read its other fields.
			rcode = 4006;
		}
	}

	public boolean ok() {
		return 0 == rcode;
	}

	public int getRcode() {
		return rcode;
	}

	public String getString(String key) {
		// isNull is true for missing keys and for JSON null, so both give null. Numbers, booleans
		// and nested values come back as their toString text; for example, 5 gives "5".
		return null == json || json.isNull(key) ? null : json.opt(key).toString();
	}

	public int getInt(String key) {
		return null == json ? 0 : json.optInt(key);
	}

	public boolean getBoolean(String key) {
		return null != json && json.optBoolean(key);
	}

	public byte[] getResponseByte() {
		return responseByte;
	}

	/** 顶层字段，值都转成字符串（嵌套的数组、对象为其 JSON 文本）。 */
	public Bundle getBundle() {
		return toBundle(null == json ? new JSONObject() : json, false);
	}

	/** "list" 中的各个对象；整数值保留为 int。 */
	public List<Bundle> getBundles() {
		List<Bundle> bundles = new ArrayList<Bundle>();
		JSONArray list = null == json ? null : json.optJSONArray("list");
		// A missing or non-array "list" yields an empty list, and items that are not objects are
		// skipped.
		for (int i = 0; null != list && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (null != item) {
				bundles.add(toBundle(item, true));
			}
		}
		return bundles;
	}

	private static Bundle toBundle(JSONObject jo, boolean keepInt) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = jo.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jo.opt(key);
			// With keepInt, values that JSON holds as Integer stay ints. Every other value becomes
			// its string text, and keys set to JSON null are left out.
			if (keepInt && value instanceof Integer) {
				bundle.putInt(key, (Integer) value);
			} else if (JSONObject.NULL != value) {
				bundle.putString(key, value.toString());
			}
		}
		return bundle;
	}

	public static class Builder {
		private JSONObject json = new JSONObject();

		public Builder append(String key, String value) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				// A failed put is only logged, and the builder is returned either way so calls can
				// be chained.
				LogUtil.e(TAG, "[key:" + key + "] append failed(JSONException)", e);
			}
			return this;
		}

		public String buildJSON() {
			return json.toString();
		}
	}
}
