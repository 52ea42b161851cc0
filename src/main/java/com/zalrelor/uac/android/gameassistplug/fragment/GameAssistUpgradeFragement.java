/*
 * Screen that binds a phone number and a new password to the current account. Tapping the code
 * button validates the phone, asks the web service for an activation code and, on success, starts
 * a 60-second countdown on the button while waiting for the SMS helper to deliver the code into
 * the code field. Submitting checks phone, account and both passwords locally, then sends account,
 * phone, tkt, code, uid, password and appId in one forwardPhone call; result 0 shows a toast and
 * closes the host activity, other codes go to showLongToast. The abortCountdown flag is shared
 * between the countdown ticks and the SMS callback.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.SMSHelper;

public class GameAssistUpgradeFragement extends BaseGameAssistFragment
		implements View.OnClickListener {

	private static final String TAG = "GameAssistUpgradeFragement";

	private View mRootView;

	private TextView mHeadTv;

	private ImageView mHeadIv;

	private TextView mPhoneTipTv;

	private EditText mInputPhone;

	private TextView mCodeTipTv;

	private EditText mInputCode;

	private Button mCodeBtn;

	private TextView mPwdTipTv;

	private EditText mInputPwd;

	private TextView mConfirmPwdTipTv;

	private EditText mInputConfirmPwd;

	private Button mSubmit;
	
	/**中断倒计时**/
	private boolean abortCountdown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The layout comes from assets/layout/uac_gameassist_upgrade.xml and views are found by
		// tag rather than id, so the tags in initView must match that file.
		mRootView = inflater.inflate(
				getmXmlResourceParser("uac_gameassist_upgrade"), container,
				false);
		initView();
		return mRootView;
	}

	private void initView() {
		mHeadTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_head_tv");
		mHeadIv = (ImageView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_head_iv");
		mPhoneTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_phone_tip");
		mInputPhone = (EditText) mRootView
				.findViewWithTag("uac_gameassist_upgrade_input_phone");
		mCodeTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_code_tip");
		mInputCode = (EditText) mRootView
				.findViewWithTag("uac_gameassist_upgrade_input_code");
		mCodeBtn = (Button) mRootView
				.findViewWithTag("uac_gameassist_upgrade_code_bt");
		mPwdTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_pwd_tip");
		mInputPwd = (EditText) mRootView
				.findViewWithTag("uac_gameassist_upgrade_input_pwd");
		mConfirmPwdTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_upgrade_confirm_pwd_tip");
		mInputConfirmPwd = (EditText) mRootView
				.findViewWithTag("uac_gameassist_upgrade_input_confirm_pwd");
		mSubmit = (Button) mRootView
				.findViewWithTag("uac_gameassist_upgrade_submit");

		// beautyView writes to every view field, so it must run after all the lookups above.
		beautyView();
		// onClick tells these three views apart by the same tag strings used in the lookups, so
		// renaming a tag means changing both places.
		mSubmit.setOnClickListener(this);
		mCodeBtn.setOnClickListener(this);
		mHeadIv.setOnClickListener(this);
		
	}

	private void beautyView() {
		SDKUtils.setBackground(mRootView, 
				crMgmt.getDrawable("uac_gameassist_bg", true, DisplayMetrics.DENSITY_XHIGH));
		mHeadTv.setText(L10NString.getString("umgr_gameassist_upgrade"));
		mHeadIv.setImageDrawable(crMgmt
				.getDrawable("uac_gameassist_close", false,DisplayMetrics.DENSITY_XHIGH));
		
		mPhoneTipTv.setText(L10NString
				.getString("umgr_gameassist_input_phone"));
		SDKUtils.setBackground(mInputPhone,
				crMgmt.getDrawable("uac_gameassist_input_bg", true, DisplayMetrics.DENSITY_XHIGH));
		mCodeTipTv.setText(L10NString.getString("umgr_gameassist_code_tip"));
		SDKUtils.setBackground(mInputCode,
				crMgmt.getDrawable("uac_gameassist_input_bg", true, DisplayMetrics.DENSITY_XHIGH));
		SDKUtils.setBackground(mCodeBtn, crMgmt.getStatusDrawable(
				"uac_gameassist_button_normal", "uac_gameassist_button_press",
				true));
		mCodeBtn.setText(L10NString.getString("umgr_gameassist_get_code"));

		mPwdTipTv.setText(L10NString.getString("umgr_gameassist_pwd_tip"));
		SDKUtils.setBackground(mInputPwd,
				crMgmt.getDrawable("uac_gameassist_input_bg", true, DisplayMetrics.DENSITY_XHIGH));
		mConfirmPwdTipTv.setText(L10NString
				.getString("umgr_gameassist_confirm_pwd_tip"));
		SDKUtils.setBackground(mInputConfirmPwd,
				crMgmt.getDrawable("uac_gameassist_input_bg", true, DisplayMetrics.DENSITY_XHIGH));
		SDKUtils.setBackground(mSubmit, crMgmt.getStatusDrawable(
				"uac_gameassist_button_normal", "uac_gameassist_button_press",
				true));
		mSubmit.setText(L10NString.getString("umgr_gameassist_submi"));
		// The bind-phone hint is toasted each time the view is built.
		ToastHelper.getInstance().shortToast(
				mContext,
				L10NString.getString("umgr_gameassist_bind_phone_tip"));
	}

	private void doRequestAuthCode(final String phoneNum) {
		// The callback reports only an integer result code; handleRequestAuthCode treats 0 as
		// success.
		mWsApi.forwardPhoneGetActivateCode(phoneNum, appId,
				new BasicWsApi.OnCommonListener() {

					@Override
					public void onDone(int rcode) {
						LogUtil.i(TAG, "[account:" + account + "][appId:"
								+ appId + "]"
								+ " forward Phone Get ActivateCode callback("
								+ rcode + ")");
						handleRequestAuthCode(rcode);
					}

				});
	}

	private void handleRequestAuthCode(int rcode) {
		if (0 == rcode) {
			// Cleared first so fields from an earlier event, such as rcode from a failure, don't
			// leak into this one.
			mapDataEye.clear();
			dataEyeOnEvent("TmpUparadeGecCodeSucceed", mapDataEye);

			// Clearing the abort flag lets the ticks run; the code button stays unclickable until
			// the countdown ends or the SMS code arrives.
			abortCountdown = false;
			mCodeBtn.setClickable(false);
			// Starts at 60 with no delay, so "60" shows at once and each lower number follows
			// about one second later.
			doCountDown(60, 0);
			mSMSHelper.recvAuthCode(new SMSHelper.OnRecvListener() {

				@Override
				public void onReceived(final String code) {
					handleSMSAuthCodeCallback(code);
				}
			});
		} else {
			mapDataEye.clear();
			// The failing code is stored as a string under "rcode".
			mapDataEye.put("rcode", "" + rcode);
			dataEyeOnEvent("TmpUparadeGecCodeFail", mapDataEye);

			showLongToast(rcode);
		}
	}

	/**
	 * 计时器
	 */
	private void doCountDown(final int countdown, long delayMillis) {
		// Each call posts one Runnable holding its own count; a tick shows the count, decrements
		// it and schedules a fresh call 1000 ms later. From 60: shows 60, posts 59, and so on down
		// to showing 1 and posting 0; the tick with count 0 restores the button text and
		// clickability, so the button is blocked for about 60 seconds. With no activity the call
		// returns without posting anything.
		if (getActivity() != null && getActivity().getMainLooper() != null) {
			new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
						int count = countdown;

						@Override
						public void run() {
							// The flag is checked before drawing, so once abortCountdown turns
							// true the next tick, at most about a second later, ends the
							// countdown.
							if (abortCountdown || count <= 0) {
								LogUtil.i(TAG, "[abortCountdown:"+abortCountdown+"]"+"[count:"+count+"]"+" countdown over ...");
								String text = L10NString
										.getString("umgr_get_authcode");
								mCodeBtn.setText(text);
								mCodeBtn.setClickable(true);
								return;
							}

							String format = L10NString
									.getString("umgr_countdown_format");
							// The format string gets the remaining seconds as its single argument.
							mCodeBtn.setText(String.format(format, count));
							count--;
							doCountDown(count, 1000L);
						}
					}, delayMillis);
		} else {
			return;
		}
	}

	private void handleSMSAuthCodeCallback(final String code) {
		// Setting the flag stops the countdown on its next tick and re-enables the code button.
		abortCountdown = true;

		// The text update is posted to the activity's main looper so it runs on the UI thread
		// whichever thread delivers the code.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				mInputCode.setText(code);
			}
		});
	}

	private void doValidateAuthCode(final String phoneNum,
			final String authCode, final String inputPwd,
			final String confirmPwd) {

		// The phone is checked again because the field may have changed since the code was
		// requested.
		if (!ValidUtils.isAccountValid(phoneNum)) {
			showLongToast(5000);
			return;
		}

		// account is the "username" entry read from the bundle in onAttach.
		if (!ValidUtils.isAccountValid(account)) {
			showLongToast(5000);
			return;
		}

		// Both entries are length-checked before they are compared, and all three password
		// failures report the same code 1003.
		if (!ValidUtils.isPwdLengthValid(inputPwd)) {
			showLongToast(1003);
			return;
		}

		if (!ValidUtils.isPwdLengthValid(confirmPwd)) {
			showLongToast(1003);
			return;
		}

		if (!TextUtils.equals(inputPwd, confirmPwd)) {
			showLongToast(1003);
			return;
		}

		// The code is not checked locally; whatever the code field holds, even empty, is sent and
		// judged by the service.
		mWsApi.forwardPhone(account, phoneNum, tkt, authCode, uid, inputPwd, appId,
				new BasicWsApi.OnCommonListener() {

					@Override
					public void onDone(int rcode) {
						LogUtil.i(TAG, "[rcode:" + rcode + "][phoneNum:"
								+ phoneNum + "]" + " bindPhoneNo callback");
						// Only 0 counts as success: a toast, then the host activity closes; any
						// other code goes to showLongToast.
						if (0 == rcode) {
							ToastHelper
									.getInstance()
									.shortToast(
											mContext,
											L10NString.getString("umgr_gameassist_tempuser_forward_succeed"));
							mGetObjectFromActivityListener.finishActivity();
						} else {
							showLongToast(rcode);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// String.valueOf turns a missing tag into "null", which matches no branch, so such a click
		// is ignored.
		String tag = String.valueOf(v.getTag());
		if (TextUtils.equals(tag, "uac_gameassist_upgrade_code_bt")) {
			String phoneNum = mInputPhone.getText().toString();
			// A code is requested only for input that passes the account validator; failure
			// reports the same 5000 as doValidateAuthCode.
			if (!ValidUtils.isAccountValid(phoneNum)) {
				showLongToast(5000);
				return;
			}
			doRequestAuthCode(phoneNum);

		} else if (TextUtils.equals(tag, "uac_gameassist_upgrade_submit")) {
			String phoneNum = mInputPhone.getText().toString();
			String code = mInputCode.getText().toString();
			String inputPwd = mInputPwd.getText().toString();
			String confirmPwd = mInputConfirmPwd.getText().toString();
			doValidateAuthCode(phoneNum, code, inputPwd, confirmPwd);
		} else if(TextUtils.equals(tag, "uac_gameassist_upgrade_head_iv")){
			// The close icon only closes the host activity; nothing is submitted.
			mGetObjectFromActivityListener.finishActivity();
		}
	}

}
