/*
 * Runs the account login screen, offering password login and SMS-code (dynamic) login, with routes
 * to password recovery, manual registration and one-step activation. onCreate binds the views by
 * tag (initView), styles them and picks the starting mode (beautyView), then prefills the inputs
 * from the intent extras. Every click goes through onClick, which dispatches on the clicked view's
 * tag. Both login modes run doLogin, then doLoginWithParams, then handleLoginResult, which on
 * rcode 0 hands a Bundle of uid, ticket and account to handleResultOnFinish. The flag
 * mIsDynamicLogin is shared state read by validation, by the request choice and by the returned
 * password field.
 */
package com.zalrelor.uac.android.api.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.Constants;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.EasyActivateHelper;
import com.zalrelor.uac.android.common.ws.SMSHelper;

import java.util.HashMap;

/**
 * UI界面--登录、常规登录和动态登录
 * 
 * @usage from outside, should startActivityForResult(sendIntent, requestCode),
 *        and then deal with the listener of onActivityResult(requestCode,
 *        resultCode, data)
 * 
 *        Intent extras (optional, used to prefill the inputs by setAccountInfo):
 *        username, password, loginType ("new" selects dynamic login), from
 * 
 *        Bundle returned on a successful login:
 *        uid, rtkt, username, loginsource (=coolpad), inputaccount, password
 */
public class LoginActivity extends BasicActivity implements
		View.OnClickListener {

	private static final String TAG = "LoginActivity";
	private static final String CLASS_NAME = "com.zalrelor.uac.android.api.view.LoginActivity";
	/**
	 * Request codes for the child activities; onActivityResult only acts on results carrying one
	 * of these two values and logs a warning for any other.
	 */
	private static final int REQ_CODE_FINDPWD = 100;
	private static final int REQ_CODE_REGISTER = 101;
	// error prompt view
	private TextView mErrorPrompt = null;
	/**
	 * Static label above the account field; styled once in beautyView.
	 */
	private TextView mLoginTitle = null; 
	/**
	 * Label above the second input, which switchLayout rewrites to the code prompt or the password
	 * prompt to match the current mode.
	 */
	private TextView mPwdTitle = null; 

	// submit button
	private TextView mLogin = null;
	// forget password button
	private TextView mFindpwd = null;
	// register button
	private TextView mRegister = null;
	// agree clause prompt-1
	private TextView mAgreeClause1 = null;
	// agree clause prompt-2 for user
	private TextView mAgreeClauseUser = null;
	// agree clause prompt-2 for agreement
	private TextView mAgreement = null;
	// third-party login button
	private TextView mThirdLogin = null;
	// radio button for normal login
	private RadioButton mNormalLogin = null;
	// radio button for dynamic login
	private RadioButton mDynamicLogin = null;
	// layout contain input password
	private RelativeLayout mInputPasswordLayout = null;
	// layout contain input verification code
	private RelativeLayout mInputCodeLayout = null;
	//agree clause 2 
	private RelativeLayout mAgreeClause2 = null;
	// edit view for user account
	private EditText mInputAccount = null;
	// edit view for password
	private EditText mInputPassword = null;
	// edit view for verification code
	private EditText mInputCode = null;
	// text view for request verification code
	private TextView mRequestCode = null;
	// button clear account;
	private Button mClearInputAccount = null;
	// button clean password;
	private Button mClearInputPassword = null;
	// button for showing password
	private CheckBox mShowPwd;
	// activity context
	private Context mContext;
	// radio button whether dynamic login tag
	private boolean mIsDynamicLogin;
	// flag to stop the countdown, set to false when a verification code was requested
	private boolean mAbortCountdown = true;
	// mIsRequestVerificationCode, if true selects dynamic login
	// and won't auto-fill the password
	private boolean mIsRequestVerificationCode;
	// mIsSwitchAccount, if true will default select the mode of dynamically
	// login
	private boolean mIsSwitchAccount;
	// screen the login was started from, reported with the login statistics
	String loginSourceScreen = CLASS_NAME;
	View mStatusBar;
	/**
	 * Set in doLogin just before the request; handleLoginResult subtracts it to measure how long
	 * the server call took.
	 */
	private long inputAccountTime = 0; 
	/**
	 * Set once in onCreate, so the login-time statistic covers the whole stay on this screen up to
	 * a successful login.
	 */
	private long inputStartPageTime = 0; 
	/**
	 * Set when the user picks one-step activation; the activation callback subtracts it to report
	 * the registration duration.
	 */
	private long inputFastRegisterTime = 0; 

	/**
	 * 创建登录界面
	 * Creates the login screen
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		LogUtil.d(TAG,"on create ...");
		// The layout, header and title names passed here let the base class build mRootView, which
		// initView searches by tag, so this call must run first.
		super.onCreate(icicle, "uac_sdk_login", "umgr_login_header",
				"umgr_title_login");

		// Both flags must be set before beautyView, because beautyView reads them to choose which
		// login mode is selected first.
		mIsRequestVerificationCode = ValidUtils.isRequestVerificationCode();
		String loginType = getIntent().getStringExtra("loginType");
		LogUtil.d(TAG,"loginType : " + loginType);
		// Only the exact value "new" selects SMS-code login as the starting mode; a missing extra
		// or any other value leaves password login.
		mIsSwitchAccount = "new".equals(loginType) ? true : false;
		mContext = this;
		
		inputStartPageTime = System.currentTimeMillis(); 
		// initView must precede beautyView, since every styling call works on the view fields that
		// initView fills.
		initView();
		beautyView();

		String from = getIntent().getStringExtra("from");
		mBackLayout.setVisibility(View.VISIBLE);

		String account = getIntent().getStringExtra("username");
		String password = getIntent().getStringExtra("password");
		// Prefill runs after beautyView has chosen the mode, so in SMS-code mode the 11-character
		// length filter is already installed on the account field when the text is set.
		setAccountInfo(account, password);

		
		LogUtil.i(TAG,"[account:" + account + "][password:" + "..."
				+ "[appId:" + appId + "[from:" + from + "]" + " on create done ...");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void beautyView() {
		beautyRadioButton(mNormalLogin, L10NString.getString("umgr_login_normal"),
				this, true);
		beautyRadioButton(mDynamicLogin, L10NString.getString("umgr_login_dynamic"),
				this, false);
		beautyEditText(mInputAccount, L10NString.getString("umgr_please_input_username"),
				mClearInputAccount);
		beautyCleanButton(mClearInputAccount, this);
		beautyEditText(mInputPassword, L10NString.getString("umgr_please_input_password"),
				mClearInputPassword);
		beautyCleanButton(mClearInputPassword, this);
		beautyEditText(mInputCode, L10NString.getString("umgr_please_input_authcode"),
				null);
		beautyNormalButton(mRequestCode, L10NString.getString("umgr_get_dynamic_code"), this);
		beautyZsBlueTransButton(mFindpwd, L10NString.getString("umgr_whether_forget_password"),
				this);
		beautyConfirmButton(mLogin, L10NString.getString("umgr_login"), this);
		beautyRegisterButton(mRegister, L10NString.getString("umgr_whether_register_ornot"),
				this);
		beautyTextView(mAgreeClause1, L10NString.getString("umgr_login_agree_clause_1"));
		beautyTextView(mAgreeClauseUser, L10NString.getString("umgr_login_agree_clause_2_user"));
		beautyLinkedTextView(mAgreement, Constants.BLUE_TEXT_COLOR,
				true, L10NString.getString("umgr_login_agree_clause_2_agreement"), this);
		beautyTitleZsBlue(mLoginTitle,L10NString.getString("umgr_login_account"));
		beautyShowPasswordButton(mShowPwd, mInputPassword);
		beautyTextView(mThirdLogin, L10NString.getString("umgr_third_login"));
		
		// Runs after all styling and before the initial mode click.
		loadPrivateConfig(); 

		// mIsDynamicLogin starts false, so clicking the normal button leads to
		// switchLayout(false), which returns at once; the views keep their layout-defined state
		// and no mode-switch event is reported. Clicking the dynamic button applies the full
		// SMS-code layout.
		if (mIsRequestVerificationCode || mIsSwitchAccount) {
			mDynamicLogin.performClick();
		} else {
			mNormalLogin.performClick();
		}
	}
	
	/**
	 * Every view is found by its tag string inside mRootView, and the casts assume the layout uses
	 * those widget types; a missing tag leaves a field null, which later fails at first use.
	 */
	private void initView() {
		mNormalLogin = (RadioButton) mRootView
				.findViewWithTag("umgr_login_radiobutton_normal");
		mDynamicLogin = (RadioButton) mRootView
				.findViewWithTag("umgr_login_radiobutton_dynamic");
		mInputPasswordLayout = (RelativeLayout) mRootView
				.findViewWithTag("umgr_login_layout_input_password");
		mInputCodeLayout = (RelativeLayout) mRootView
				.findViewWithTag("umgr_login_layout_input_code");
		mInputAccount = (EditText) mRootView
				.findViewWithTag("umgr_login_input_username");
		mInputPassword = (EditText) mRootView
				.findViewWithTag("umgr_login_input_password");
		mInputCode = (EditText) mRootView
				.findViewWithTag("umgr_login_input_code");
		mClearInputAccount = (Button) mRootView
				.findViewWithTag("umgr_login_clear_input_username");
		mClearInputPassword = (Button) mRootView
				.findViewWithTag("umgr_login_clear_input_password");
		mRequestCode = (TextView) mRootView
				.findViewWithTag("umgr_login_request_code");
		mRegister = (TextView) mRootView.findViewWithTag("umgr_login_register");
		mFindpwd = (TextView) mRootView.findViewWithTag("umgr_login_findpwd");
		mErrorPrompt = (TextView) mRootView
				.findViewWithTag("umgr_login_error_prompt");
		mLogin = (TextView) mRootView.findViewWithTag("umgr_login_submit");
		mThirdLogin = (TextView) mRootView.findViewWithTag("umgr_third_login");
		mShowPwd = (CheckBox) mRootView
				.findViewWithTag("umgr_login_show_password");
		mAgreeClause1 = (TextView) mRootView
				.findViewWithTag("umgr_login_agree_clause_1");
		mAgreeClause2 = (RelativeLayout) mRootView
				.findViewWithTag("umgr_login_layout_agree_clause_2");
		mAgreeClauseUser = (TextView) mRootView
				.findViewWithTag("umgr_login_agree_clause_2_user");
		mAgreement = (TextView) mRootView
				.findViewWithTag("umgr_login_agree_clause_2_agreement");
		mLoginTitle = (TextView) mRootView
				.findViewWithTag("umgr_useraccount_title");
		mPwdTitle = (TextView) mRootView.findViewWithTag("umgr_password_title");
		// Lets the keyboard's Next action on the account field request an SMS code automatically,
		// but only in SMS-code mode.
		mInputAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				LogUtil.i(TAG, "initView onEditorAction mIsDynamicLogin="+mIsDynamicLogin);
				if (mIsDynamicLogin && (actionId == EditorInfo.IME_ACTION_NEXT)) {
					// mRequestCode is made unclickable while a countdown runs, so this check stops
					// the keyboard path from sending a second request before the countdown ends;
					// the toast tells the user the code is being fetched and to read it from the
					// SMS.
					if(mRequestCode.isClickable())
					{
						ToastHelper.getInstance().shortToast(getApplicationContext(), "正在自动获取短信验证码，请查收短信后输入验证码");
						getDynamicCode();
					}
				}
				// Returning false leaves the Next action to the default editor handling as well,
				// so focus still moves on after the request.
				return false;
			}
		});
	}
	
	/**
	 * UI界面--登录 按键事件监听
	 * Click event listener
	 */
	@Override
	public void onClick(View v) {
		// Any click first clears the previous error message, so a stale prompt never outlives the
		// next action.
		showPrompt(mErrorPrompt, "");
		// Dispatch keys on the view's tag rather than its id; String.valueOf turns a missing tag
		// into "null", which matches no branch and so does nothing.
		String mTag = String.valueOf(v.getTag());

		// type changing button actions event
		if (TextUtils.equals(mTag, "umgr_login_radiobutton_normal")) {
			switchLayout(false);
		} else if (TextUtils.equals(mTag, "umgr_login_radiobutton_dynamic")) {
			switchLayout(true);
			/* 清空输入框 */
		} else if (TextUtils.equals(mTag, "umgr_login_clear_input_username")) {
			mInputAccount.setText("");
		} else if (TextUtils.equals(mTag, "umgr_login_clear_input_password")) {
			mInputPassword.setText("");
			/* 忘记密码 */
		} else if (TextUtils.equals(mTag, "umgr_login_findpwd")) {
			doFindpwd();
			/* login button */
		} else if (TextUtils.equals(mTag, "umgr_login_submit")) {
			doLogin();
			/* register button */
		} else if (TextUtils.equals(mTag, "umgr_login_register")) {
			doRegister();
			/* get dynamic verification code button */
		} else if (TextUtils.equals(mTag, "umgr_login_request_code")) {
			getDynamicCode();
			/* agree clause button */
		} else if (TextUtils.equals(mTag,
				"umgr_login_agree_clause_2_agreement")) {
			startAssistView("umgr_title_agreement");
			/* third-party login button */
		} else if (TextUtils.equals(mTag, "umgr_third_login_1")) {
			doThirdLogin(1);
		} else if (TextUtils.equals(mTag, "umgr_third_login_2")) {
			doThirdLogin(2);
		} else if (TextUtils.equals(mTag, "umgr_third_login_3")) {
			doThirdLogin(3);
		} else if (TextUtils.equals(mTag, "umgr_third_login_4")) {
			doThirdLogin(4);
		} else if (TextUtils.equals(mTag, "umgr_third_login_5")) {
			doThirdLogin(5);
		}
	}
	
	/**
	 * UI界面--登录 onKeyDown
	 * onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// process back key to cancel
		case KeyEvent.KEYCODE_BACK:
			// Back lets the base class cancel the login flow first, then the event still goes on
			// to the default key handling through super.
			this.handleCancelOnFinish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * UI界面--登录 动态登录常规登录切换
	 * The event listener of switch button 
	 */
	private void switchLayout(boolean isDynamicLogin) {
		// Clicking the already selected mode is a no-op, so repeated clicks neither reset the
		// inputs nor report another statistic.
		if (mIsDynamicLogin == isDynamicLogin) {
			return;
		}
		mIsDynamicLogin = isDynamicLogin;

		// change prompt and type of account input
		mInputAccount.setHint(L10NString.getString(isDynamicLogin ? 
				"umgr_please_input_phone": "umgr_please_input_username"));
		// SMS-code mode expects a phone number, so it switches the field to the phone keypad;
		// password mode goes back to plain text.
		mInputAccount.setInputType(isDynamicLogin ? EditorInfo.TYPE_CLASS_PHONE : EditorInfo.TYPE_CLASS_TEXT);

		// change visibility of some views according to login type
		mInputPasswordLayout.setVisibility(isDynamicLogin ? View.GONE : View.VISIBLE);
		mFindpwd.setVisibility(isDynamicLogin ? View.GONE : View.VISIBLE);
		mInputCodeLayout.setVisibility(isDynamicLogin ? View.VISIBLE: View.GONE);
		mAgreeClause1.setVisibility(isDynamicLogin ? View.VISIBLE : View.GONE);
		mAgreeClause2.setVisibility(isDynamicLogin ? View.VISIBLE : View.GONE);
		
		beautyTitleZsBlue(mPwdTitle,isDynamicLogin?L10NString.getString("umgr_please_input_authcode")
				:L10NString.getString("umgr_login_password"));
		
		// Leaving text that is not purely numeric in the field would always fail the phone check
		// in getDynamicCode, so it is cleared on entering SMS-code mode.
		if (isDynamicLogin && !TextUtils.isNumberic(mInputAccount.getText().toString())) {
			mInputAccount.setText("");
		}
		
		if (isDynamicLogin) {
			// Clears anything longer than 11 characters rather than cutting it, then caps new
			// input at 11; for example, a 12-character account is erased while an 11-digit number
			// is kept.
			if(mInputAccount.length() > 11) {
				mInputAccount.setText("");
			}
			InputFilter filters[] = {new InputFilter.LengthFilter(11)};
			mInputAccount.setFilters(filters);
		} else {
			// An empty filter array drops the 11-character cap when returning to password login,
			// so longer user names can be typed again.
			InputFilter filters[] = {};
			mInputAccount.setFilters(filters);
		}
		
		String exSource = "ClickSMSLogin";
		String exDescription = "UAC_SDK-ClickSmsLogin";
		if (mIsDynamicLogin) {
			exSource = "ClickSMSLogin";
			exDescription = "UAC_SDK-ClickSmsLogin";
		} else {
			exSource = "ClickNormalLogin";
			exDescription = "UAC_SDK-ClickUserPwdLogin";
		}
		// Reports which mode was just selected, using the description chosen above from the
		// updated mIsDynamicLogin.
		CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId),exDescription, appId, getAccountByDb(appId));
	}
	
	/**
	 * UI界面--登录 click login button response
	 */
	private void doLogin() {
		// All three fields are read whatever the mode; the hidden field's content is ignored by
		// validation and by the request for the other mode.
		String account = mInputAccount.getText().toString();
		String password = mInputPassword.getText().toString();
		String code = mInputCode.getText().toString();
		String appdataDescription = null;
		
		// Checks run in a fixed order and stop at the first failure with its prompt code: account
		// (5000), then a code in SMS-code mode (5007), then password length in password mode
		// (1003).
		if (!ValidUtils.isAccountValid(account)) {
			showPrompt(mErrorPrompt, 5000);
			return;
		}
		if (mIsDynamicLogin && TextUtils.isEmpty(code)) {
			showPrompt(mErrorPrompt, 5007);
			return;
		}
		if (!mIsDynamicLogin && !ValidUtils.isPwdLengthValid(password)) {
			showPrompt(mErrorPrompt, 1003);
			return;
		}
		if (mIsDynamicLogin) {
			appdataDescription = "UAC_SDK-ClickSmsLogin";
		} else {
			appdataDescription = "UAC_SDK-ClickUserPwdLogin";
		}
		// The timestamp is taken only after validation passes, so the request-time statistic
		// covers just the server call.
		inputAccountTime = System.currentTimeMillis();
		CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId),"UAC_SDK-ClickLogin",appId, account);
		
		InputMethodManager imm = (InputMethodManager) 
			    getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the progress view appears; HIDE_NOT_ALWAYS leaves it open
		// if the user had forced it open explicitly.
		imm.hideSoftInputFromWindow(mInputAccount.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		doLoginWithParams(account, password, code);
	}
	
	/**
	 * UI界面--登录 click third login button response
	 */
	private void doThirdLogin(int type) {
		switch (type) {
		case 1:

			break;
		case 2:

			break;
		case 3:

			break;
		case 4:

			break;
		case 5:

			break;
		default:
			break;
		}
	}
	
	/**
	 * UI界面--登录 动态验证码登录 request dynamic verification code
	 */
	private void getDynamicCode() {
		showPrompt(mErrorPrompt, "");
		final String account = mInputAccount.getText().toString();
		// A failed phone check shows prompt 1000 and sends no request, so the countdown never
		// starts for an invalid number.
		if (!TextUtils.isPhone(account)) {
			showPrompt(mErrorPrompt, 1000);
			return;
		}

		// Moves focus to the code field at once, ready for the code typed by the user or filled in
		// by the SMS listener.
		mInputCode.requestFocus();
		CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId),"UAC_SDK-ClickSmsCode",appId,account);
		showProgress(true);
		getWsApi().dynamicLoginGetActivateCode(account, appId,
				new BasicWsApi.OnCommonListener() {
					@Override
					public void onDone(int rcode) {
						LogUtil.i(TAG, "[account:" + account + "]" + "[appId:" + appId
										+ "] dynamic login get activate code callback("
										+ rcode + ")");
						showProgress(false);
						// Only rcode 0 starts the countdown and the SMS listener; any other code
						// shows its prompt and reports the failure code as a string under
						// "FailRcode".
						if (rcode == 0) {
							handleGetActivateCodeCallback(rcode);
						} else {
							showPrompt(mErrorPrompt, rcode);
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("FailRcode",String.valueOf(rcode));
							CoolpadStatUtil.reportNewAppEventAddValue(LoginActivity.this, getUidByDb(appId),"UAC_SDK-SmsCodeFail", appId, data);
						}
					}
				});
	}
	
	/**
	 * UI界面--登录 onGetActivateCodeCallback
	 * When get the callback from server handle dynamic verification code
	 */
	private void handleGetActivateCodeCallback(int rcode) {
		if (0 == rcode) {
			// The countdown keeps ticking only while this flag is false, so it must be cleared
			// before doCountDown runs.
			mAbortCountdown = false;
			// Blocks further clicks and the keyboard auto-request until the countdown ends and
			// makes the button clickable again.
			mRequestCode.setClickable(false);
			// A delay of 0 shows the first count right away; after that each step is posted one
			// second after the last.
			doCountDown(Constants.KEY_MMS_COUNTDOWN, 0);
			// Starts waiting for the incoming SMS; a code it extracts is filled into the code
			// field but does not submit the login.
			getSMSAgent().recvAuthCode(new SMSHelper.OnRecvListener() {
				public void onReceived(String code) {
					LogUtil.i(TAG, "receive sms code callback(" + "..." + ")");
					handleSMSAuthCodeCallback(code);
				}
			});
		} else {
			showPrompt(mErrorPrompt, rcode);
		}
		return;
	}
	
	/**
	 * UI界面--登录 countdown for button of getting new verification code
	 */
	private void doCountDown(final int countdown, long delayMillis) {
		// Each run posts the next step with a count one lower, 1000 ms later; for example, a start
		// of 3 shows 3, then 2 and 1 a second apart, and at 0 restores the button text and makes
		// it clickable again.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				String text = null;
				if ((!mAbortCountdown) && countdown > 0) {
					String format = L10NString.getString("umgr_countdown_format");
					text = String.format(format, countdown);
					doCountDown(countdown - 1, 1000);
				} else {
					LogUtil.i(TAG, "[abortCountdown:" + mAbortCountdown
							+ "]" + "[count:" + countdown + "] countdown over ...");
					text = L10NString.getString("umgr_get_authcode");
					mRequestCode.setClickable(true);
				}
				mRequestCode.setText(text);
			}
		}, delayMillis);
	}
	/**
	 * UI界面--登录 fill the verification code automatic
	 * When get the automatic code from the SMSHelper handle
	 */
	private void handleSMSAuthCodeCallback(final String code) {
		// Posts to the main looper so the code field is only changed on the UI thread, whatever
		// thread the SMS listener calls back on.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				mInputCode.setText(code);
			}
		});
	}
	
	/**
	 * UI界面--登录 setAccountInfo fill in the account info passed by the caller
	 */
	private void setAccountInfo(String account, String password) {
		// An empty or missing account skips prefill entirely, so a password passed without an
		// account is ignored too.
		if (!TextUtils.isEmpty(account)) {
			mInputAccount.setText(account);
			// Puts the cursor after the prefilled text so further typing appends to it.
			mInputAccount.setSelection(mInputAccount.length());

			// When verification-code mode was requested, the password is never filled in, even if
			// the caller passed one.
			if (mIsRequestVerificationCode || TextUtils.isEmpty(password)) {
				return;
			}
			mInputPassword.setText(password);
			mInputPassword.setSelection(mInputPassword.length());
		}
	}
	
	/**
	 * 常规登录 动态登录 dynamic login or normal login
	 * UI界面--登录 动态登录 常规登录
	 */
	private void doLoginWithParams(final String account, final String password,
			String code) {
		// The progress view stays up until handleLoginResult hides it, which both callbacks reach
		// whatever rcode they return.
		showProgress(true);

		if (mIsDynamicLogin) { // dynamic login
			// SMS-code login sends account and code only; the password parameter is carried along
			// just so handleLoginResult can build its result.
			getWsApi().dynamicLogin(account, code, appId,
					new BasicWsApi.OnDynamicLoginListener() {
						@Override
						public void onDone(int rcode, String uid, String rtkt,
								boolean isSetPwd) {
							LogUtil.i(TAG, "[account:" + account +"]" + "[appId:" + appId
											+ "] dynamic login callback("
											+ rcode + "," + uid + "," + "..."
											+ "," + isSetPwd + ")");
							handleLoginResult(account, password, rcode, uid, rtkt);
						}
					});
		} else { // normal login
			getWsApi().login(account, password, appId,
					new BasicWsApi.OnLoginListener() {
						@Override
						public void onDone(int rcode, String uid, String rtkt) {
							LogUtil.i(TAG, "[account:" + account + "]"
									+ "[password:" + "..." + "][appId:"
									+ appId + "] login callback(" + rcode
									+ "," + uid + "," + "..." + ")");
							handleLoginResult(account, password, rcode, uid, rtkt);
						}
					});
		}
	}
	/**
	 * UI界面--登录   handle callback of login
	 */
	private void handleLoginResult(String account, String password, int rcode,
			String uid, String rtkt) {
		showProgress(false);
		// rcode 0 is the only success case; every other value is reported with its message lookup
		// and shown on screen, and the screen stays open for another try.
		if (0 == rcode) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("Account",account);
			data.put("pkgName",loginSourceScreen);
			data.put("Operation",String.valueOf(CoolpadStatUtil.Constants.OPERATION_SUCCESS));
			CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-Login", appId, data);
			// Two durations are sent: "1002" is the server-call time and "1001" the time since the
			// screen opened; for example, opened at 0 ms, submitted at 20000 and answered at 21500
			// gives 1500 and 21500.
			long apiTime = System.currentTimeMillis() - inputAccountTime;
			long timeUse = System.currentTimeMillis() - inputStartPageTime;
			HashMap<String, String> useTimeData = new HashMap<String, String>();
			useTimeData.put("Account",account);
			useTimeData.put("pkgName",loginSourceScreen);
			useTimeData.put("1002", String.valueOf(apiTime));
			useTimeData.put("1001", String.valueOf(timeUse));
			CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-LoginUseTime", appId, useTimeData);
			
			Bundle result = new Bundle();
			KVUtils.put(result, "uid", uid);
			KVUtils.put(result, "rtkt", rtkt);
			KVUtils.put(result, "username", account);
			KVUtils.put(result, "loginsource", "coolpad");
			KVUtils.put(result, "inputaccount", account);
			// In SMS-code mode no real password exists, so the literal text "empty" is returned
			// instead of the unused password field.
			KVUtils.put(result, "password", mIsDynamicLogin ? "empty" : password);

			// handleResultOnFinish in the base class takes the Bundle; the description at the top
			// of the class says the caller receives it through onActivityResult.
			handleResultOnFinish(result);
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("Account",account);
			data.put("LoginErrorCode",rcode+"");
			data.put("LoginErrorMsg",PromptResource.getResId(rcode));
			data.put("Operation","-1");
			CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-LoginFail", appId, data);
			showPrompt(mErrorPrompt, rcode);
		}
	}
	
	/**
	 * UI界面--登录 click find password callback
	 */
	private void doFindpwd() {
		// The click is reported with the account stored for this appId, not the text in the input
		// field.
		CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId), "UAC_SDK-ClickFindPwd", appId, getAccountByDb(appId));
		try {
			Intent i = new Intent(this, FindpwdActivity.class);
			KVUtils.put(i, "appId", appId);
			KVUtils.put(i, "screenOrientation",
					Configuration.ORIENTATION_PORTRAIT);
			// The current account field is passed as the recovery phone, and "account_can_change"
			// lets the recovery screen edit it.
			KVUtils.put(i, "phone", mInputAccount.getText().toString());
			KVUtils.put(i, "account_can_change", true);
			// The recovery screen's result comes back through onActivityResult under
			// REQ_CODE_FINDPWD, which can trigger an automatic login.
			startActivityForResult(i, REQ_CODE_FINDPWD);
		} catch (Exception e) {
			LogUtil.e(TAG, "[appId:" + appId + "][reqeustCode:"
					+ REQ_CODE_FINDPWD + "] start findpwd activity failed("
					+ "Exception" + ")", e);
		}
	}
	
	/**
	 * UI界面--登录 click Register
	 * 
	 */
	private void doRegister() {
		    // Offers two paths: the negative button opens the manual registration screen, the
		    // positive one runs one-step activation.
		    AlertDialog.Builder builder = buildAlertDialog(this);
		    builder.setTitle(L10NString.getString("umgr_title_activate"));
		    builder.setMessage(L10NString.getString("umgr_activate_clause"));
		    builder.setNegativeButton(L10NString.getString("uac_dialog_other"), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface di, int which) {
		    		di.dismiss();
					CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId), "UAC_SDK-ClickRegister", appId, getAccountByDb(appId));
		    		doRegisterManually(REQ_CODE_REGISTER);
		        }
		    });
		    builder.setPositiveButton(L10NString.getString("uac_dialog_activate"), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface di, int which) {
		    		di.dismiss();
					CoolpadStatUtil.reportNewAppEventClick(mContext, getUidByDb(appId), "UAC_SDK-ClickFastRegister", appId, getAccountByDb(appId));
		    		// Recorded just before activation starts so the activation callback can
		    		// compute the registration duration.
		    		inputFastRegisterTime = System.currentTimeMillis(); 
		    		doEasyActivate(REQ_CODE_REGISTER);
		    	}
		    });
		    Dialog dialog = builder.create();
		    showPopupDialog(dialog);
	}
	
	/**
	 * UI界面--登录 startRegisterActivity
	 */
	private void doRegisterManually(int type) {
		try {
			// Both the manual registration button and the activation fallbacks reach this method;
			// its result returns through onActivityResult with the request code passed in.
			Intent i = new Intent(this, RegisterActivity.class);
			KVUtils.put(i, "appId", appId);
			KVUtils.put(i, "screenOrientation",
					Configuration.ORIENTATION_PORTRAIT);
			this.startActivityForResult(i, type);
			
		} catch (Throwable t) {
			LogUtil.e(TAG, "[appId:" + appId + "][reqeustCode:" + type
					+ "] start register activity failed(" + "Exception" + ")", t);
		}
	}
	
	/**
	 * UI界面--登录 一键注册
	 * activate
	 */
	private void doEasyActivate(final int type) {
		SMSHelper sh = SMSHelper.get(this);
		showProgress(true);
		// The helper gets the SMS helper, the web API and a main-looper Handler, and reports once
		// through the listener; nothing runs until execute is called below.
		EasyActivateHelper helper = EasyActivateHelper.get(this, appId, sh,
				getWsApi(), new Handler(getMainLooper()),
				new BasicWsApi.OnActivateListener() {
					@Override
					public void onDone(int rcode, String phone, String uid,
							String tkt) {
						LogUtil.i(TAG, "[appId:" + appId
								+ "] activate callback(" + rcode + "," + phone
								+ "," + uid + "," + "..." + ")");
						// The progress view shown before execute is hidden first, whatever the
						// outcome.
						showProgress(false);
						if (0 == rcode) {
							
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("Account",phone);
							data.put("Operation",String.valueOf(CoolpadStatUtil.Constants.OPERATION_SUCCESS));
							CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-FastRegister", appId, data);
							long fastregisterApitime = System.currentTimeMillis() - inputFastRegisterTime;
							HashMap<String, String> useTimeData = new HashMap<String, String>();
							useTimeData.put("Account", phone);
							useTimeData.put("1003", String.valueOf(fastregisterApitime));
							CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-RegisterUseTime", appId, useTimeData);
							
							// activate success finish activity
							Bundle result = new Bundle();
							// The activation result carries the same keys as a login result except
							// "password", which is never set on this path.
							KVUtils.put(result, "uid", uid);
							KVUtils.put(result, "rtkt", tkt);
							KVUtils.put(result, "username", phone);
							KVUtils.put(result, "loginsource",
									"coolpad");
							KVUtils.put(result, "inputaccount", phone);
							handleResultOnFinish(result);
						} else {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("Account",phone);
							data.put("FastRegisterErrorCode",String.valueOf(rcode));
							data.put("FastRegisterErrorMsg",PromptResource.getResId(rcode));
							data.put("Operation","-1");
							CoolpadStatUtil.reportNewAppEventAddValue(mContext, getUidByDb(appId),"UAC_SDK-FastRegisterFail", appId, data);
							
							// phone already present: offer direct login, otherwise fall back to manual register
							if (1002 == rcode) {
								handlePhonePresent4Activate(phone, type);
							} else {
								showShortToast(10002);
								doRegisterManually(REQ_CODE_REGISTER);
							}
						}
					}
				});
		// Starts the activation built above; its outcome arrives only through the listener's
		// onDone.
		helper.execute();
	}
	
	private void handlePhonePresent4Activate(String phone, final int type) {
		// A null or empty phone becomes "" so the formatted message and the account field never
		// receive null.
		final String fphone = TextUtils.isEmpty(phone) ? "" : phone;
		
	    AlertDialog.Builder builder = buildAlertDialog(this);
	    builder.setTitle(L10NString.getString("umgr_title_activate"));
	    String format = L10NString.getString("umgr_activate_phone_present_format");
	    String text= String.format(format, fphone);
	    builder.setMessage(text);
	    builder.setNegativeButton(L10NString.getString("uac_dialog_other"), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface di, int which) {
	    		di.dismiss();
	    		// Manual registration keeps the request code passed in, so its result still
	    		// matches a code checked in onActivityResult.
	    		doRegisterManually(type);
	        }
	    });
	    builder.setPositiveButton(L10NString.getString("umgr_login_directly"), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface di, int which) {
	    		di.dismiss();
	    		// Direct login only fills the account and focuses the password field; it does not
	    		// switch the login mode or submit.
	    		mInputAccount.setText(fphone);
	    		
	    		setViewFocus(mInputPassword);
	    	}
	    });
	    Dialog dialog = builder.create();
	    showPopupDialog(dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i(TAG, "[requestCode:" + requestCode + "]"
				+ " on activity result(" + resultCode + "," + data + "]");
		// Results are used only when the request code is one of the two above, the result is
		// RESULT_OK and data is non-null; a cancelled child screen changes nothing here.
		if (REQ_CODE_FINDPWD == requestCode || REQ_CODE_REGISTER == requestCode) {
			if (Activity.RESULT_OK == resultCode && null != data) {
				handleActivityResult(data.getExtras());
			}
		} else {
			LogUtil.w(TAG, "[requestCode:" + requestCode +"]" + " request code dismatch("
							+ REQ_CODE_FINDPWD
							+ ","
							+ REQ_CODE_REGISTER
							+ ")");
		}
		// super is called for every result, whether it was handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleActivityResult(final Bundle result) {
		if (null != result) {
			// The returned extras are handled in a task posted to the main looper, so the UI
			// changes and the login run after onActivityResult has returned.
			new Handler(getMainLooper()).post(new Runnable() {
				public void run() {
					String account = KVUtils.get(result,
							"username");
					String password = KVUtils.get(result,
							"password");
					// login source screen reported by the finished activity
					loginSourceScreen = KVUtils.get(result, "loginsourcescreen", CLASS_NAME);
					// Auto-login needs both account and password; if either is empty the fields
					// are left as they were.
					if (!TextUtils.isEmpty(account)
							&& !TextUtils.isEmpty(password)) {
						// 用返回的帐号和密码登录（切到密码登录）
						mNormalLogin.performClick();
						mInputAccount.setText(account);
						mInputPassword.setText(password);
						doLogin();
					}
				}
			});
		}
	}
}
