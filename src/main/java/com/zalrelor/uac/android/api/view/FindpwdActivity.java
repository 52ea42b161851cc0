/*
 * Reuses the whole phone-registration screen and flow of RegisterActivity and changes only the
 * title and the two server calls. Code requests go to the find-password endpoint, and submit sets
 * the new password, then hands the reply to the shared handleSubmitResult.
 */
package com.zalrelor.uac.android.api.view;

import android.os.Bundle;

import com.zalrelor.uac.android.common.ws.BasicWsApi;

/**
 * UI界面--找回密码：通过手机验证码设置新密码，界面和返回结果同 RegisterActivity
 * 
 * @usage started by LoginActivity with startActivityForResult
 * 
 *        Result (RESULT_OK): username (= phone), password (the new one), loginsourcescreen
 */
public class FindpwdActivity extends RegisterActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		onCreate(icicle, "umgr_title_findpwd");
	}

	@Override
	protected void requestCode(String phone, BasicWsApi.OnCommonListener listener) {
		getWsApi().findpwdPhoneGetActivateCode(phone, appId, listener);
	}

	@Override
	protected void submit(final String phone, String code, final String password) {
		getWsApi().findpwdPhoneSetPwd(phone, code, password, appId,
				new BasicWsApi.OnCommonListener() {
					public void onDone(int rcode) {
						handleSubmitResult(rcode, phone, password);
					}
				});
	}
}
