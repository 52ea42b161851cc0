/*
 * Collects usage statistics as JSON and posts them, gzipped, to the Passport hosts on one
 * background thread. The i and e overloads and Builder each turn their fields into one JSON string
 * and pass it to submit, which picks the info or error endpoint. Info records go through a shared
 * synchronized buffer before being queued, while error records are queued directly. Each queued
 * task builds the endpoint path with device and network query parameters, gzips the record and
 * posts it, only logging the result code.
 */
package com.zalrelor.uac.android.common.stat;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.http.HTTPTransporter;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {

	private static final String TAG = "StatHelper";

	private static final String INFO_URL = "uac/m/statreport/info";
	private static final String ERROR_URL = "uac/m/statreport/error";
	private static final int MAX_BUFFER_SIZE = 4096;

	/**
	 * Shared info buffer, created on demand and set back to null each time addAndPatch drains it;
	 * guarded by that method's class lock.
	 */
	private static StringBuffer buffer = null;
	/**
	 * One worker thread, so queued posts run one at a time in the order they were submitted.
	 */
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * create & submit statistics info
	 * @param uid
	 * @param acc
	 * @param pv
	 * @param err
	 * @param time
	 */
	public static void i(String uid, String acc, String pv, int err, long time) {
		String stat = toJson(uid, acc, pv, err, time);
		submit("info", stat);
	}

	/**
	 * create & submit statistics info
	 * @param uid
	 * @param acc
	 * @param uv
	 * @param err
	 * @param reqt
	 * @param dt
	 */
	public static void i(String uid, String acc, String uv, int err, long reqt, long dt) {
		String stat = toJson(uid, acc, uv, err, reqt, dt);
		submit("info", stat);
	}

	/**
	 * create & submit statistics error
	 * @param uid
	 * @param acc
	 * @param uv
	 * @param err
	 * @param reqt
	 * @param dt
	 */
	public static void e(String uid, String acc, String uv, int err, long reqt, long dt) {
		String stat = toJson(uid, acc, uv, err, reqt, dt);
		submit("error", stat);
	}

	/**
	 * builder statistics
	 */
	public static Builder build() {
		return new Builder();
	}

	/**
	 * Empty records are dropped here, so addAndPatch always has something to add. Any level other
	 * than "error" takes the info path, and the post runs on executor so the caller does not block
	 * on the network.
	 */
	private static void submit(final String level, final String stat) {
		if (empty(stat)) return ;
		if ("error".equals(level)) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					String path = getBuilder(ERROR_URL).toString();
					doSubmit(path, stat);
				}
			});
		} else { // "info"
			final String stats = addAndPatch(stat);
			if (null != stats) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						String path = getBuilder(INFO_URL).toString();
						doSubmit(path, stats);
					}
				});
			}
		}
	}

	/**
	 * Encodes the text as UTF-8 and gzips it. Any failure is logged and yields null, which makes
	 * doSubmit skip the post.
	 */
	protected static byte[] zip(String unzip) {
		try {
			byte[] data = unzip.getBytes("UTF-8");
			return ZipUtils.gz(data);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "gzip failed(UnsupportedEncodingException)", e);
		} catch (Exception e) {
			LogUtil.e(TAG, "gzip failed(Exception)", e);
		}
		return null;
	}

	/**
	 * Appends the record after a newline if earlier text is buffered, then drains the whole buffer
	 * and nulls it so the next call starts fresh. It is synchronized so appends and drains from
	 * different threads cannot interleave. Example: with buffer null, adding {"err":"0"} creates
	 * the buffer, returns that same text and leaves buffer null again.
	 */
	private synchronized static String addAndPatch(String stat) {
		// add
		if (!empty(stat)) {
			if (null == buffer) {
				buffer = new StringBuffer(MAX_BUFFER_SIZE);
			} else {
				if (buffer.length() > 0) buffer.append("\n");
			}
			buffer.append(stat);
		}

		// patch
		if (buffer.length() > 0) {
			String stats = buffer.toString();
			buffer = null;
			return stats;
		} else {
			return null;
		}
	}

	/**
	 * A fresh transporter with logging off is made for each post. The octet-stream body is the
	 * gzipped record, matching gz=1 in the query. The listener only logs the result code, and
	 * there is no retry.
	 */
	private static void doSubmit(final String url, final String stat) {
		HTTPTransporter transporter = HTTPTransporter.createTransporter();
		transporter.setLogEnabled(false);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip");
		headers.put("Content-Type", "application/octet-stream");
		headers.put("Charset", "UTF-8");
		final byte[] reqb = zip(stat);
		if (null == reqb) {
			LogUtil.e(TAG, "[stat:"+stat+"] zip failed");
			return ;
		}
		transporter.post(Host.Passport.getHosts(), url, headers, reqb,
				new HTTPTransporter.OnRequestListener() {
					@Override
					public void onRequest(int rcode, byte[] response) {
						LogUtil.i(TAG, "[stat:"+stat+"] post stat done("+rcode+")");
					}
				});
	}

	/**
	 * Produces a relative path plus query string, such as
	 * uac/m/statreport/info?clientype=..&gz=1&prov=1&t=.., with any empty device or network value
	 * left out by append. The host comes from the list passed to post.
	 */
	protected static Uri.Builder getBuilder(String path) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendEncodedPath(path);
		append(builder, "clientype", SystemUtils.getDeviceType());
		append(builder, "devid", SystemUtils.getDeviceId(ContextUtils.getContext()));
		append(builder, "devmodel", SystemUtils.getDeviceModel());
		append(builder, "netype", SystemUtils.getNetworkType(ContextUtils.getContext()));
		append(builder, "gz", "1"); // enable gzip
		append(builder, "prov", "1");
		append(builder, "t", TimeUtils.nowTime());
		return builder;
	}

	protected static Uri.Builder append(Uri.Builder builder, String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
			builder.appendQueryParameter(key, value);
		return builder;
	}

	/**
	 * Numbers are stored as strings, so err 0 becomes "0" and is always present. A null or empty
	 * uid, acc or pv is left out by put.
	 */
	private static String toJson(String uid, String acc, String pv, int err, long time) {
		JSONObject jo = new JSONObject();
		put(jo, "uid", uid);
		put(jo, "acc", acc);
		put(jo, "puv", pv);
		put(jo, "err", ""+err);
		put(jo, "t", ""+time);
		return jo.toString();
	}

	private static String toJson(String uid, String acc, String uv, int err, long reqt, long dt) {
		JSONObject jo = new JSONObject();
		put(jo, "uid", uid);
		put(jo, "acc", acc);
		put(jo, "puv", uv);
		put(jo, "err", ""+err);
		put(jo, "t", ""+reqt);
		put(jo, "ms", ""+dt);
		return jo.toString();
	}

	/**
	 * Skips null or empty keys and values. A JSONException is logged and the object is returned
	 * unchanged, so one bad field does not stop the record.
	 */
	private static JSONObject put(JSONObject jo, String key, String value) {
		try {
			if (!empty(key) && !empty(value))
				jo.put(key, value);
		} catch (JSONException e) {
			LogUtil.w(TAG, 
					"["+key+":"+value+""+"] "
					+"put to json failed(JSONException): "+e.getMessage());
		}
		return jo;
	}

	private static boolean empty(String s) {
		return (null == s || s.length() <= 0);
	}

	/**
	 * Builds a record from arbitrary keys under the same empty-value rule. Because jo is never
	 * cleared, each submit call sends everything appended so far.
	 */
	public static class Builder {

		private JSONObject jo = new JSONObject();

		public Builder append(String key, String value) {
			put(jo, key, value);
			return this;
		}

		public void submit(String level) {
			StatHelper.submit(level, jo.toString());
		}

		public void i() {
			submit("info");
		}

		public void e() {
			submit("error");
		}

	}
}
