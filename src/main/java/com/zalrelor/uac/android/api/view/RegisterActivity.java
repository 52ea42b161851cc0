/*
 * Phone registration screen that subclasses reuse by overriding requestCode and submit.
 * onCreate(icicle, titleKey) binds and styles the phone, code and password fields and the two
 * buttons, and prefills the phone from the intent. Every click first checks the phone number. The
 * request-code button then asks the server for a code, while submit checks the code and password
 * locally before calling submit, whose server callback ends in handleSubmitResult. On success the
 * phone, the password and this screen's class name go back to the caller.
 */
package com.zalrelor.uac.android.api.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;

/**
 * UI界面--手机号注册：获取验证码，填写验证码和密码后注册
 * 
 * @usage started by LoginActivity with startActivityForResult
 * 
 *        Intent extras: appId, screenOrientation, phone (prefill)
 * 
 *        Result (RESULT_OK): username (= phone), password, loginsourcescreen
 */
public class RegisterActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "RegisterActivity";

	private EditText mInputPhone = null;
	private EditText mInputCode = null;
	private EditText mInputPassword = null;
	private TextView mRequestCode = null;
	private TextView mErrorPrompt = null;

	@Override
	protected void onCreate(Bundle icicle) {
		onCreate(icicle, "umgr_title_register");
	}

	/**
	 * Two-argument form so that subclasses such as FindpwdActivity can set their own title key
	 * while keeping the same layout and view tags.
	 */
	protected void onCreate(Bundle icicle, String titleKey) {
		super.onCreate(icicle, "uac_register", "umgr_register_header", titleKey);
		mInputPhone = (EditText) mRootView.findViewWithTag("umgr_register_input_phone");
		mInputCode = (EditText) mRootView.findViewWithTag("umgr_register_input_code");
		mInputPassword = (EditText) mRootView.findViewWithTag("umgr_register_input_password");
		mRequestCode = (TextView) mRootView.findViewWithTag("umgr_register_request_code");
		mErrorPrompt = (TextView) mRootView.findViewWithTag("umgr_register_error_prompt");
		TextView submit = (TextView) mRootView.findViewWithTag("umgr_register_submit");

		beautyEditText(mInputPhone, L10NString.getString("umgr_please_input_phone"), null);
		beautyEditText(mInputCode, L10NString.getString("umgr_please_input_authcode"), null);
		beautyEditText(mInputPassword, L10NString.getString("umgr_please_set_password"), null);
		beautyNormalButton(mRequestCode, L10NString.getString("umgr_get_dynamic_code"), this);
		beautyConfirmButton(submit, L10NString.getString("umgr_submit"), this);

		mInputPhone.setText(KVUtils.get(getIntent(), "phone"));
		LogUtil.i(TAG, "[appId:" + appId + "] on create done ...");
	}

	@Override
	public void onClick(View v) {
		showPrompt(mErrorPrompt, "");
		String mTag = String.valueOf(v.getTag());
		String phone = mInputPhone.getText().toString();
		// The phone check runs before the tag test, so an invalid number shows prompt 1000 for
		// either button and nothing is sent.
		if (!TextUtils.isPhone(phone)) {
			showPrompt(mErrorPrompt, 1000);
		} else if (TextUtils.equals(mTag, "umgr_register_request_code")) {
			// The progress dialog is hidden in the callback whatever the rcode; on success the
			// prompt line shows the code-sent text instead of an error.
			showProgress(true);
			requestCode(phone, new BasicWsApi.OnCommonListener() {
				public void onDone(int rcode) {
					LogUtil.i(TAG, "[appId:" + appId + "] get activate code callback(" + rcode + ")");
					showProgress(false);
					if (0 == rcode) {
						showPrompt(mErrorPrompt, L10NString.getString("umgr_authcode_sent"));
					} else {
						showPrompt(mErrorPrompt, rcode);
					}
				}
			});
		} else if (TextUtils.equals(mTag, "umgr_register_submit")) {
			// Checks run in order: an empty code gives prompt 5007, then a password failing the
			// length rule gives 1003. Only when both pass is the progress dialog shown and submit
			// called.
			String code = mInputCode.getText().toString();
			String password = mInputPassword.getText().toString();
			if (TextUtils.isEmpty(code)) {
				showPrompt(mErrorPrompt, 5007);
			} else if (!ValidUtils.isPwdLengthValid(password)) {
				showPrompt(mErrorPrompt, 1003);
			} else {
				showProgress(true);
				// submit is responsible for hiding the progress dialog; each override must reach
				// handleSubmitResult or call showProgress(false) itself.
				submit(phone, code, password);
			}
		}
	}

	/**
	 * 获取验证码
	 */
	protected void requestCode(String phone, BasicWsApi.OnCommonListener listener) {
		getWsApi().registerPhoneGetActivateCode(phone, appId, listener);
	}

	/**
	 * 提交注册
	 */
	protected void submit(final String phone, String code, final String password) {
		// The empty string is passed as the fourth argument, and the returned uid is not used,
		// only rcode.
		getWsApi().registerPhone(phone, code, password, "", appId,
				new BasicWsApi.OnRegisterListener() {
					public void onDone(int rcode, String uid) {
						handleSubmitResult(rcode, phone, password);
					}
				});
	}

	/**
	 * 成功后把帐号和密码返回给登录界面
	 */
	protected void handleSubmitResult(int rcode, String phone, String password) {
		LogUtil.i(TAG, "[phone:" + phone + "][appId:" + appId + "] submit callback(" + rcode + ")");
		showProgress(false);
		if (0 == rcode) {
			Bundle result = new Bundle();
			KVUtils.put(result, "username", phone);
			KVUtils.put(result, "password", password);
			// getClass().getName() names the concrete screen, so results from FindpwdActivity
			// carry its own class name rather than RegisterActivity's.
			KVUtils.put(result, "loginsourcescreen", getClass().getName());
			handleResultOnFinish(result);
		} else {
			showPrompt(mErrorPrompt, rcode);
		}
	}
}
