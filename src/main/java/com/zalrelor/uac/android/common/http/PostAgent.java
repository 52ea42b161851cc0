/*
 * Sends a POST, over HTTPS or plain HTTP depending on the constructor flag, with the request
 * string compressed by zip() as the body. On code 0 with a non-null reply, the bytes go to
 * responseByte, the unzipped text goes to response and is passed to parse(). Error codes follow a
 * fixed order: 4007 when zipping fails, 4008 when unzipping fails, and 3000 when the transporter
 * returns false, which overrides any code the callback set.
 */
package com.zalrelor.uac.android.common.http;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class PostAgent extends HTTPAgent {
	private static final String TAG = "PostAgent";
	/**
	 * A null or empty value leaves the body null, so the request is sent without a body.
	 */
	private String reqb = null;
    /**
     * Selects httpspost() instead of post(); the three-argument constructor leaves it false.
     */
    private boolean isHttps = false;

	public PostAgent(Uri uri, String[] hosts, String reqb) {
		super(uri, hosts);
		this.reqb = reqb;
	}
	
	public PostAgent(Uri uri, String[] hosts, String reqb, boolean isHttps) {
        super(uri, hosts);
        this.reqb = reqb;
        this.isHttps = isHttps;
    }

	@Override
	public void execute() {
		HTTPTransporter transporter = HTTPTransporter.createTransporter();
		
		byte[] body = null;
		Map<String, String> requestproperties = new HashMap<String, String>();
		requestproperties.put("Accept-Encoding", "gzip");
		requestproperties.put("Content-Type", "application/octet-stream");
		requestproperties.put("Charset", "UTF-8");

		if(!TextUtils.isEmpty(reqb)) {
			body = zip(reqb);
			if(null == body) {
				LogUtil.e(TAG, "[reqb:" + reqb + "] zip failed");
				// Returns before reset() and before any network call, so no request is made for a
				// body that could not be zipped.
				rcode = 4007;
				return;
			}
		}
		reset();
		final String url = uri.toString();
		boolean isSuccess = false;
		if(isHttps){
			isSuccess = transporter.httpspost(hosts, url, requestproperties, body, new HTTPTransporter.OnRequestListener() {
				@Override
				public void onRequest(int code, byte[] resp) {
					rcode = code;
					// parse() only runs when unzipping gives non-null text; responseByte still
					// keeps the compressed bytes.
					if(0 == rcode && null != resp) {
						responseByte=resp;
						response = unzip(resp);
						if(null != response) {
							LogUtil.d(TAG, "[url:" + url + "] https(post) body:\n" + response);
							parse(response);
						}else {
							LogUtil.e(TAG, "[url:" + url + "] https(post) unzip body failed");
							rcode = 4008;
						}
					}
				}
			});
		}else{
			isSuccess = transporter.post(hosts, url, requestproperties, body, new HTTPTransporter.OnRequestListener() {
				@Override
				public void onRequest(int code, byte[] resp) {
					rcode = code;
					if(0 == rcode && null != resp) {
						responseByte=resp;
						response = unzip(resp);
						if(null != response) {
							LogUtil.d(TAG, "[url:" + url + "] http(post) body:\n" + response);
							parse(response);
						}else {
							LogUtil.e(TAG, "[url:" + url + "] http(post) unzip body failed");
							rcode = 4008;
						}
					}
				}
			});
		}
		
		

		// Overrides the callback's code, including 0 or 4008, with 3000.
		if(!isSuccess) {
			rcode = 3000;
		}
	}

}
