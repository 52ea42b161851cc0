/*
 * Shows a web page inside the game-assist panel. onCreateView inflates the layout, and initView
 * sets up the header: a title, a close icon that finishes the host activity, and a background.
 * createView then configures the WebView and loads a URL. That URL is the one passed in the
 * arguments under KEY_URL, or, when that one is not http or https, a forum address formatted from
 * appId and uid. Network images stay blocked until a page finishes, so page text can render first.
 * Downloads are handed to whatever activity answers an ACTION_VIEW intent for the link.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

public class GameAssistWebFragement extends BaseGameAssistFragment {
	
	private static final String	TAG	= "GameAssistWebFragement";
	public static final String KEY_URL = "url";
	private View mRootView;
	private ImageView mHeadIv; 
	private TextView mHeadTv;
	private WebView webView;
	private String mUrl; 
	private long mStartMillis = 0;

	/**
	 * Format string with two %s slots, filled with appId then uid in that order; used only when
	 * the argument URL fails isUrlValid.
	 */
	private static String mContantUrl = "https://openapi.vendor.example/oauth2/gamebbs?appid=%s&uid=%s";

	/**
	 * Accepts non-empty strings that URLUtil recognises as http or https; any other scheme sends
	 * onCreateView to the formatted default URL.
	 */
	private static boolean isUrlValid(String url) {
		return !TextUtils.isEmpty(url)
				&& (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Base setup runs first, before mBundle, mContext, appId and uid are read below.
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(getmXmlResourceParser("uac_gameassist_web"),
				container, false);

		// Must follow inflation, because every view lookup here is by tag on mRootView.
		initView();

		mUrl = KVUtils.get(mBundle, KEY_URL);
		if (isUrlValid(mUrl)) {
			createView(mContext, mUrl);
		} else {
			createView(mContext, String.format(mContantUrl, appId, uid));
		}

		return mRootView;
	}
	
	private void initView() {

		mHeadTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_web_head_tv");
		mHeadIv = (ImageView) mRootView
				.findViewWithTag("uac_gameassist_web_head_iv");
		// The close icon ends the host activity through mGetObjectFromActivityListener rather than
		// popping the fragment.
		mHeadIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mGetObjectFromActivityListener.finishActivity();
			}
		});

		mHeadTv.setText(L10NString
				.getString("umgr_gameassist_forum_default"));
		mHeadIv.setImageDrawable(crMgmt.getDrawable(
				"uac_gameassist_close", false, DisplayMetrics.DENSITY_XHIGH));
		
		SDKUtils.setBackground(mRootView,
				crMgmt.getDrawable("uac_gameassist_bg", true, DisplayMetrics.DENSITY_XHIGH));

	}
	
    @SuppressLint("SetJavaScriptEnabled")
	private void setWebViewAttributes(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Paired with onPageFinished, which lifts this block.
        webSettings.setBlockNetworkImage(true);
    }

	/**
	 * Attaches the client, chrome client and download listener before calling loadUrl, so that the
	 * first navigation already passes through them.
	 */
	private void createView(Context context, String url) {
		webView = (WebView) mRootView
				.findViewWithTag("uac_gameassist_webview");
		setWebViewAttributes(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                long millis = (System.currentTimeMillis() - mStartMillis);
				LogUtil.i(TAG, "[url:" + url
						+ "][millis:" + millis + "] should override url loading ...");
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				LogUtil.w(TAG, "[error:" + error + "] on received ssl error ...");
				// default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				LogUtil.e(TAG,	"[errorCode:" + errorCode + "]"
						+ "[description:" + description + "]"
						+ "[failingUrl:" + failingUrl + "]"
						+ " on received error ...");
				callbackError(3000,
						"on received error");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
                long millis = (System.currentTimeMillis() - mStartMillis);
				LogUtil.d(TAG, "[url:" + url + "][millis:" + millis
						+ "] on page finished ...");
                // After any page finishes, images stay allowed for all later pages, because
                // nothing blocks them again.
                view.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient());

		// Nothing is saved here; the link goes out as a view intent. If no activity can take it,
		// startActivity throws ActivityNotFoundException, which the catch logs instead of
		// crashing.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					LogUtil.i(TAG, "[url:" + url + "] start download ...");
				} catch (Throwable t) {
					LogUtil.e(TAG,	"[url:" + url +
							"] start download failed(Throwable): " + t.getMessage());
				}
			}
		});

		LogUtil.i(TAG, "[url:" + url + "] load url ...");
		webView.loadUrl(url);
	}
	
	private void callbackError(final int errorCode, final String errorInfo) {
	}

}
