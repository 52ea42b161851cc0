/*
 * Shows a modal dialog that collects a real name and an identity card number, checks both locally,
 * and sends them to the account service with the uid and ticket from the launching intent.
 * onCreate builds the layout through the base class, then initView looks up the widgets by tag and
 * beautyView styles them. A confirm click runs doPostBindIdCard. On success it returns a result
 * bundle through handleResultOnFinish, then saves a birthday taken from the card number through
 * doModifyInfo, which retries once. The back key does not close the dialog.
 */
package com.zalrelor.uac.android.api.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.Constants;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.GameAssistUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;

import java.util.HashMap;

public class RnaDialogActivity extends BasicActivity implements View.OnClickListener {
	
	private static final String TAG = "RnaDialogActivity";
	
	private EditText uacrealnameet;
	
	private EditText uacidentitycardet;
	
	private Button uacidentityokbtn;
	
	private Button uacidentitycancelbtn;
	
	private Button uacrnaclearinputname;
	
	private Button uacrnaclearinputidentity;
	
	private TextView uacidentityerrortv;
	
	private LinearLayout uacdialogwraper;
	
	/**
	 * Set at the end of onCreate and read only inside the bindIdCard callback for statistics,
	 * which can only run after a confirm click.
	 */
	private Context mContext;
	
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// initView reads mRootView and crMgmt, and beautyView uses the fields initView fills, so
		// the calls must run in this order.
		super.onCreate(savedInstanceState, "uac_rna_dialog", "", "");
		
		initView();
		
		beautyView();

		// These extras are read here only for the log line; doPostBindIdCard reads them from the
		// intent again when it needs them.
		String uid = KVUtils.get(getIntent(), "uid");
		String tkt = KVUtils.get(getIntent(), "tkt");
		String inputaccount = KVUtils.get(getIntent(), "inputaccount");
		String loginsource = KVUtils.get(getIntent(), "loginsource");
		
		LogUtil.d(TAG, "onCreate [uid:" + uid + "][appId:" + appId + "][inputaccount:" + inputaccount + "][loginsource:"+loginsource+"]"
				+ " on create done ...");
		
		mContext = this;
		
	}
	
	private void initView() {
		uacidentityokbtn = (Button) mRootView.findViewWithTag("uac_identity_ok_btn");
		uacidentitycancelbtn = (Button) mRootView.findViewWithTag("uac_identity_cancel_btn");
		uacidentitycardet = (EditText) mRootView.findViewWithTag("uac_identity_card_et");
		uacrealnameet = (EditText) mRootView.findViewWithTag("uac_real_name_et");
		uacrnaclearinputidentity = (Button) mRootView.findViewWithTag("uac_rna_clear_input_identity");
		uacrnaclearinputname = (Button) mRootView.findViewWithTag("uac_rna_clear_input_name");
		uacidentityerrortv = (TextView) mRootView.findViewWithTag("uac_identity_error_tv");
		uacdialogwraper = (LinearLayout) mRootView.findViewWithTag("uac_dialog_wraper");
		SDKUtils.setBackground(uacdialogwraper, crMgmt.getDrawable("uac_rna_background", true));
		uacidentityokbtn.setEnabled(false);
	}
	
	private void beautyView() {
		beautyEditText(uacrealnameet, L10NString.getString("uac_real_name_hint"), uacrnaclearinputname);
		beautyCleanButton(uacrnaclearinputname, this);

		beautyZeusisEditText(uacidentitycardet, L10NString.getString("uac_identity_card_hint"), "#d0d0d0", uacrnaclearinputidentity, uacidentityokbtn);
		beautyEditText(uacidentitycardet, L10NString.getString("uac_identity_card_hint"), uacrnaclearinputidentity);
		beautyCleanButton(uacrnaclearinputidentity, this);

		beautyConfirmButton(uacidentityokbtn, L10NString.getString("uac_identity_confirm"), "#ffffff", this);
		beautyCancelButton(uacidentitycancelbtn, L10NString.getString("uac_identity_cancel"), "#808080", this);
		
		// When isSkipRnaDialog is 0, the cancel button is hidden with GONE so it takes no space,
		// and the confirm button's side margins are zeroed. Since the back key is also consumed,
		// the dialog's own controls then offer no way out except confirming.
		if(0 == GameAssistUtils.isSkipRnaDialog) {
			uacidentitycancelbtn.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) uacidentityokbtn.getLayoutParams();
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			uacidentityokbtn.setLayoutParams(lp);
		}
	}

	@Override
	public void onClick(View v) {
		showPrompt(uacidentityerrortv, "");
		LogUtil.w(TAG, "onClick View:" + v);
		String mTag = String.valueOf(v.getTag());
		if (TextUtils.equals(mTag, "uac_identity_cancel_btn")) {
			// The idcard extra, which defaults to 1 when absent, is only logged and does not
			// change how cancel finishes.
			int id_card_skip = KVUtils.getInt(getIntent(), "idcard",1);
			LogUtil.w(TAG, "onClick id card skip=" + id_card_skip);
			handleCancelOnFinish();
		} else if (android.text.TextUtils.equals(mTag,"uac_rna_clear_input_name")) {
			uacrealnameet.setText("");
		} else if (android.text.TextUtils.equals(mTag,"uac_rna_clear_input_identity")) {
			uacidentitycardet.setText("");
		} else if (TextUtils.equals(mTag, "uac_identity_ok_btn")) {
			doPostBindIdCard();
		}
	}

	@Override
	public void onBackPressed() {
		// back is blocked while the dialog is shown
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is consumed here as well as in onBackPressed, so default back handling
		// never finishes the activity.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void doPostBindIdCard() {
		String name = uacrealnameet.getText().toString();
		String id_card = uacidentitycardet.getText().toString();
		LogUtil.w(TAG, "doPostBindIdCard name and id_card entered");
		// Checks run in order (name, then card, then uid and tkt) and stop at the first failure,
		// so only one error code is shown at a time.
		if (!ValidUtils.isRealNameValid(name)) {
			showPrompt(uacidentityerrortv, 1069);
			return;
		}
		if(!ValidUtils.isIdCardValid(id_card)){
			showPrompt(uacidentityerrortv, 1068);
			return;
		}
		
		final String uid = KVUtils.get(getIntent(), "uid");
		final String tkt = KVUtils.get(getIntent(), "tkt");
		if (TextUtils.isEmpty(uid)|| TextUtils.isEmpty(tkt)) {
			showPrompt(uacidentityerrortv, 4016);
			return;
		}
		String inputaccount= KVUtils.get(getIntent(), "inputaccount");
		String loginsource = KVUtils.get(getIntent(), "loginsource");
		// The progress indicator is shown only after every check has passed, so the early returns
		// above never leave it visible.
		showProgress(true);
		final String deviceId = SystemUtils.getDeviceId(this);
		LogUtil.w(TAG, "doPostBindIdCard uid="+uid+"; appId="+appId+"; inputaccount="+inputaccount+"; loginsource:"+loginsource);
		CoolpadStatUtil.reportNewAppEventClick(RnaDialogActivity.this, getUidByDb(appId), "UAC_SDK-ClickBindIdCard", appId, inputaccount);
		getWsApi().bindIdCard(uid, tkt, deviceId, id_card, name, new BasicWsApi.OnCommonListener() {

			@Override
			public void onDone(int rcode) {
				LogUtil.w(TAG, "doPostBindIdCard onDone rcode=" + rcode);
				showProgress(false);
				
				final HashMap<String, String> data = new HashMap<String, String>();
				data.put("Account", account);
				if (0 == rcode) {
					Bundle result = new Bundle();
					KVUtils.put(result, Constants.KEY_APP_ID, appId);
					KVUtils.put(result, "code", KVUtils.get(getIntent(), "code"));
					KVUtils.put(result, "authCode", KVUtils.get(getIntent(), "authCode"));
					KVUtils.put(result, "key_rna_name", name);
					// Characters 6 through 13 of the card number (eight characters) are returned,
					// the same span the birthday is cut from, so the number must be at least 14
					// characters long here.
					KVUtils.put(result, "key_rna_identity_card_number", id_card.substring(6, 14));
					handleResultOnFinish(result);
					data.put("Operation", String.valueOf(CoolpadStatUtil.Constants.OPERATION_SUCCESS));
					CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),
							"UAC_SDK-BindIdCard", appId, data);
					// Example: if characters 6 to 13 are 19900307, the year is 1990, the month 03
					// and the day 07, so the birthday sent is 1990-03-07.
					String year = id_card.substring(6, 10);
					String month = id_card.substring(10, 12);
					String day = id_card.substring(12, 14);
					String birthday=year+"-"+month+"-"+day;
					LogUtil.w(TAG, "doPostBindIdCard onDone update birthday");
					LogUtil.w(TAG, "doPostBindIdCard uid=" + uid);
					// The result bundle has already been delivered, so the outcome of this
					// birthday update is only logged.
					doModifyInfo(uid, tkt, Constants.KEY_BIRTHDAY, birthday, true);
				} else {
					// On failure the server's rcode is shown as the prompt and recorded as
					// FailCode, and the dialog stays open for another try.
					showPrompt(uacidentityerrortv, rcode);
					data.put("FailCode",rcode+"");
					data.put("Operation", String.valueOf(CoolpadStatUtil.Constants.OPERATION_FAILURE));
					CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),
							"UAC_SDK-BindIdCardFail", appId, data);
				}
			}
		});
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a view has focus, a touch that no child view consumed hides the soft keyboard, and
		// the result of hiding is returned instead of passing the event on. Without focus, or
		// after an exception, the base handling runs.
		try {
			if (null != getCurrentFocus()) {
				InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "onTouchEvent Exception: ", e);
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Updates one user item. If the update fails and needRetry is true, the method calls itself
	 * once with needRetry false, so it sends at most two requests and only logs a second failure.
	 */
	private void doModifyInfo(final String uid, final String tkt, final String key, final String value, final boolean needRetry) {
		getWsApi().updateUserItem(uid, tkt, key, value, "", new BasicWsApi.OnCommonListener() {

			@Override
			public void onDone(int rcode) {
				if (0 == rcode) {
					LogUtil.w(TAG, "doModifyInfo---success");
					return;
				} else {
					LogUtil.w(TAG, "doModifyInfo---failed, needRetry:"+needRetry);
					if (needRetry)
						doModifyInfo(uid, tkt, key, value, false);
					return;
				}
			}
		});
	}
}
