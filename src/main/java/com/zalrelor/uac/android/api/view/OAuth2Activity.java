/*
 * Authorization consent screen. onCreate draws the account, the default scope text and two
 * buttons, then asks the server for the app's name and scope description and fills them in when
 * that call succeeds. Pressing authorize requests either an implicit token or an auth code, chosen
 * by the responseType extra. A successful reply is completed with responseCode 0, appId and idcard
 * before BasicActivity returns it and closes the screen. Pressing switch account returns at once
 * with the switch-account code, and server errors stay on screen as a prompt.
 */
package com.zalrelor.uac.android.api.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.Constants;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.GameAssistUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;

/**
 * UI界面--授权：用户同意后按 responseType 获取授权码或令牌
 * 
 * @usage started by OAuth2Helper, answers through the "activityResponse" extra
 * 
 *        Intent extras: uid, tkt, appId, responseType ("token" = token, otherwise code), scope,
 *        from, loginsource, inputaccount, screenOrientation
 * 
 *        Bundle returned: responseCode (0, or 111 = switch account), appId, idcard,
 *        code and authCode, or openId, accessToken, refreshToken, expireTimeMillis
 */
public class OAuth2Activity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "OAuth2Activity";

	private TextView mAppName = null;
	private TextView mScope = null;
	/**
	 * Shared error line: it is cleared on each click and filled with the prompt text for the rcode
	 * when authorization fails.
	 */
	private TextView mErrorPrompt = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, "uac_oauth2", "umgr_oauth2_header", "umgr_title_oauth2");
		mAppName = (TextView) mRootView.findViewWithTag("uac_oauth2_appname");
		mScope = (TextView) mRootView.findViewWithTag("uac_oauth2_scope");
		mErrorPrompt = (TextView) mRootView.findViewWithTag("uac_oauth2_error_prompt");
		beautyTextView((TextView) mRootView.findViewWithTag("uac_oauth2_account"),
				L10NString.getString("umgr_oauth2_account_format",
						KVUtils.get(getIntent(), "inputaccount")));
		beautyConfirmButton((Button) mRootView.findViewWithTag("uac_oauth2_ok_btn"),
				L10NString.getString("umgr_oauth2_authorize"), this);
		beautyZsBlueTransButton((TextView) mRootView.findViewWithTag("uac_oauth2_switch"),
				L10NString.getString("umgr_oauth2_switch_account"), this);
		beautyTextView(mScope, L10NString.getString("umgr_oauth2_scope_default"));

		// Asynchronous; the callback arrives on the main thread through getWsApi's handler. On any
		// nonzero rcode the app name view and the default scope text are left unchanged.
		getWsApi().getAppInfo(appId, new BasicWsApi.OnBundleListener() {
			public void onDone(int rcode, Bundle bundle) {
				LogUtil.i(TAG, "[appId:" + appId + "] get app info callback(" + rcode + ")");
				if (0 == rcode) {
					beautyTitleZsBlue(mAppName, L10NString.getString("umgr_oauth2_app_format",
							KVUtils.get(bundle, Constants.KEY_APP_NAME, "")));
					String scope = KVUtils.get(bundle, Constants.KEY_APP_SCOPEDISCRIBE);
					// An empty or missing scope description keeps the default text set above.
					if (!TextUtils.isEmpty(scope)) {
						mScope.setText(scope);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Clears the previous error first; a click on any other view only clears it.
		showPrompt(mErrorPrompt, "");
		// String.valueOf turns a null tag into "null", so an untagged view matches neither branch.
		String mTag = String.valueOf(v.getTag());
		if (TextUtils.equals(mTag, "uac_oauth2_ok_btn")) {
			doAuthorize();
		} else if (TextUtils.equals(mTag, "uac_oauth2_switch")) {
			Bundle result = new Bundle();
			KVUtils.put(result, "responseCode", Constants.RES_CODE_SWITCH_ACCOUNT);
			KVUtils.put(result, "appId", appId);
			// No server call is made: the caller gets only responseCode and appId and decides how
			// to switch accounts itself.
			handleResultOnFinish(result);
		}
	}

	private void doAuthorize() {
		String uid = KVUtils.get(getIntent(), "uid");
		String tkt = KVUtils.get(getIntent(), "tkt");
		String scope = KVUtils.get(getIntent(), "scope");
		// The progress dialog shown here is hidden by handleAuthorizeResult on both success and
		// failure.
		showProgress(true);
		// Only the exact string "token" selects the implicit flow; a null, absent or other value
		// falls through to the auth code flow.
		if (TextUtils.equals(KVUtils.get(getIntent(), "responseType"), "token")) {
			getWsApi().getTokenImplicit(uid, tkt, appId, scope, new BasicWsApi.OnTokenListener() {
				public void onDone(int rcode, String openId, String accessToken,
						String refreshToken, long expiresin, int setidcard, int setidcardskip) {
					Bundle result = new Bundle();
					KVUtils.put(result, "openId", openId);
					KVUtils.put(result, "accessToken", accessToken);
					KVUtils.put(result, "refreshToken", refreshToken);
					KVUtils.put(result, "expireTimeMillis", expiresin);
					handleAuthorizeResult(rcode, result, setidcard, setidcardskip);
				}
			});
		} else {
			getWsApi().getAuthCode(uid, tkt, appId, scope, new BasicWsApi.OnAuthCodeListener() {
				public void onDone(int rcode, String code, int setidcard, int setidcardskip) {
					Bundle result = new Bundle();
					KVUtils.put(result, "code", code);
					// The same code is stored under two keys, code and authCode, so a reader of
					// either key finds it.
					KVUtils.put(result, "authCode", code);
					handleAuthorizeResult(rcode, result, setidcard, setidcardskip);
				}
			});
		}
	}

	private void handleAuthorizeResult(int rcode, Bundle result, int setidcard, int setidcardskip) {
		LogUtil.i(TAG, "[appId:" + appId + "] authorize callback(" + rcode + "," + setidcard + ","
				+ setidcardskip + ")");
		showProgress(false);
		if (0 == rcode) {
			// 实名认证界面是否可跳过
			GameAssistUtils.isSkipRnaDialog = setidcardskip;
			KVUtils.put(result, "responseCode", 0);
			KVUtils.put(result, "appId", appId);
			KVUtils.put(result, "idcard", setidcard);
			// handleResultOnFinish answers the caller only once, so a repeated success callback
			// cannot send a second result.
			handleResultOnFinish(result);
		} else {
			showPrompt(mErrorPrompt, rcode);
		}
	}
}
