/*
 * Full-screen web page screen. A caller builds its intent with getIntent, giving a title key and a
 * URL. onCreate then shows that title in the shared title bar from BasicActivity and loads the URL
 * into the layout's WebView.
 */
package com.zalrelor.uac.android.api.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * UI界面--网页（用户协议、找回密码等）
 * 
 *        Intent extras: titleKey (L10NString key of the title), url, screenOrientation
 */
public class AssistActivity extends BasicActivity {

	private static final String TAG = "AssistActivity";

	/**
	 * Only titleKey and url are set here; a caller that wants a screen orientation must copy it in
	 * itself, as startAssistView does.
	 */
	public static Intent getIntent(Context context, String titleKey, String url) {
		Intent i = new Intent(context, AssistActivity.class);
		KVUtils.put(i, "titleKey", titleKey);
		KVUtils.put(i, "url", url);
		return i;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, "uac_assist", "umgr_assist_header",
				KVUtils.get(getIntent(), "titleKey"));
		String url = KVUtils.get(getIntent(), "url");
		WebView webView = (WebView) mRootView.findViewWithTag("uac_assist_webview");
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		LogUtil.i(TAG, "[url:" + url + "] on create done ...");
	}
}
