/*
 * Lets subclasses start a request URI from a relative path with the common device query parameters
 * appended, and fill a JSON body through the same empty-value filter. The context, which falls
 * back to ContextUtils.getContext() when null, feeds the device id and network type lookups.
 */
package com.zalrelor.uac.android.common.http;

import android.content.Context;
import android.net.Uri;

import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;

/**
 * 请求构造的基类：相对路径加上公共查询参数（同 StatHelper.getBuilder）。
 */
public class ProtocolBuilder {

	private Context context = null;

	public ProtocolBuilder(Context context) {
		this.context = null != context ? context : ContextUtils.getContext();
	}

	protected Uri.Builder getBuilder(String path) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendEncodedPath(path);
		append(builder, "clientype", SystemUtils.getDeviceType());
		append(builder, "devid", SystemUtils.getDeviceId(context));
		append(builder, "devmodel", SystemUtils.getDeviceModel());
		append(builder, "netype", SystemUtils.getNetworkType(context));
		append(builder, "gz", "1"); // enable gzip
		append(builder, "prov", "1");
		append(builder, "t", TimeUtils.nowTime());
		return builder;
	}

	private static Uri.Builder append(Uri.Builder builder, String key, String value) {
		// Pairs with an empty key or value are dropped. For example, netype is left out when no
		// network is connected, because getNetworkType then returns "".
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
			builder.appendQueryParameter(key, value);
		return builder;
	}

	protected HTTPAgent.Builder append(HTTPAgent.Builder builder, String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
			builder.append(key, value);
		return builder;
	}
}
