/*
 * Fetches a resource with a GET through HTTPTransporter and keeps the raw reply bytes in
 * responseByte, without unzipping or parsing them. rcode carries the transporter's code, or 3000
 * when the transporter reports failure.
 */
package com.zalrelor.uac.android.common.http;

import android.net.Uri;

import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ImageAgent extends HTTPAgent {
	private static final String TAG = "GetAgent";

	public ImageAgent(Uri uri, String[] hosts) {
		super(uri, hosts);
	}

	@Override
	public void execute() {
		HTTPTransporter transporter = HTTPTransporter.createTransporter();
		
		Map<String, String> requestproperties = new HashMap<String, String>();
		requestproperties.put("Accept-Encoding", "gzip");
		requestproperties.put("Content-Type", "application/octet-stream");
		requestproperties.put("Charset", "UTF-8");
		
		reset();
		final String url = uri.toString();
		final boolean isSuccess = transporter.get(hosts, uri.toString(), requestproperties, new HTTPTransporter.OnRequestListener() {
			@Override
			public void onRequest(int code, byte[] resp) {
				rcode = code;
				// Only code 0 with a non-null body stores bytes; any other code stays in rcode
				// unchanged.
				if(0 == rcode && null!= resp) {
					responseByte=resp;
					if(null != responseByte) {
						LogUtil.d(TAG, "[url:" + url + "] http(get) body:\n" + responseByte);
					}else {
						LogUtil.e(TAG, "[url:" + url + "] http(get) unzip body failed");
						rcode = 4008;
					}
				}
			}

		});

		// A false return replaces whatever code the callback set with 3000.
		if(!isSuccess) {
			rcode = 3000;
		}
	}

}
