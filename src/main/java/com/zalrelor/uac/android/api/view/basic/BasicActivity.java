/*
 * Base for the SDK's screens. Subclasses call the four-argument onCreate, which sets the
 * orientation from the intent, reads appId and the stored account, inflates the named layout and,
 * when a header tag is given, wires its title and back button. Screens answer their caller through
 * handleResultOnFinish or handleCancelOnFinish. Both notify the ActivityResponse carried in the
 * intent and set the activity result, but only the first call of either one does so, and every
 * call finishes the screen. The remaining methods are helpers for progress, prompts, dialogs, web
 * pages and widget styling; progress and prompts are posted to the UI thread, so server callbacks
 * may call them.
 */
package com.zalrelor.uac.android.api.view.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.AssistActivity;
import com.zalrelor.uac.android.common.Constants;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.ws.SMSHelper;
import com.zalrelor.uac.android.common.ws.WsApi;

/**
 * SDK界面基类：按名称加载布局和标题栏，处理屏幕方向，返回结果给调用方（extra "activityResponse"
 * 和 setResult），并提供各界面共用的提示、对话框和控件样式方法。
 */
public class BasicActivity extends Activity {

	private static final String TAG = "BasicActivity";

	/**
	 * Root of the inflated layout; subclasses find their views in it by tag.
	 */
	protected View mRootView = null;
	protected CustomResourceMgmt crMgmt = null;
	/**
	 * Read from the "appId" extra in onCreate; it keys the stored ticket lookups here and the
	 * server calls in subclasses.
	 */
	protected String appId = null;
	// account of the stored ticket when the screen was opened
	protected String account = null;
	// clickable back area of the title bar
	protected View mBackLayout = null;
	private ProgressDialog mProgress = null;
	// the caller is answered once: result or cancel
	private boolean mAnswered = false;

	/**
	 * @param layout    layout name (assets/layout/<layout>.xml)
	 * @param headerTag tag of the title bar in the layout, "" for none
	 * @param titleKey  L10NString key of the title
	 */
	protected void onCreate(Bundle icicle, String layout, String headerTag, String titleKey) {
		super.onCreate(icicle);
		// Set before any L10NString or PromptResource lookup, since both read their Context from
		// ContextUtils and fall back to the key or "" without one.
		ContextUtils.setContext(this);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 0 = landscape, absent = portrait
		int orientation = KVUtils.getInt(getIntent(), "screenOrientation",
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The intent value is passed through as is, so any other ActivityInfo orientation constant
		// is applied unchanged.
		setRequestedOrientation(orientation);
		crMgmt = CustomResourceMgmt.get(this);
		appId = KVUtils.get(getIntent(), "appId");
		// An appId with no stored ticket gives an empty account, not null.
		account = getAccountByDb(appId);
		// The landscape flag is true only for SCREEN_ORIENTATION_LANDSCAPE itself; for example,
		// sensor landscape gives false.
		mRootView = crMgmt.getLayout(layout,
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == orientation);
		setContentView(mRootView);
		// With an empty headerTag no title bar is wired and mBackLayout stays null.
		if (!TextUtils.isEmpty(headerTag)) {
			View header = mRootView.findViewWithTag(headerTag);
			((TextView) header.findViewWithTag("umgr_title_middle_name"))
					.setText(L10NString.getString(titleKey));
			((ImageView) header.findViewWithTag("umgr_title_back"))
					.setImageDrawable(crMgmt.getDrawable("uac_title_back", false));
			mBackLayout = header.findViewWithTag("umgr_title_back_layout");
			mBackLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Goes through onBackPressed so that the title-bar back area cancels exactly
					// as the back key does.
					onBackPressed();
				}
			});
		}
		LogUtil.d(TAG, "[layout:" + layout + "][appId:" + appId + "] on create done ...");
	}

	/**
	 * 返回键：取消并通知调用方
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called; finishing happens inside handleCancelOnFinish.
		handleCancelOnFinish();
	}

	/**
	 * callbacks arrive on the main thread
	 */
	public WsApi getWsApi() {
		// A new Handler on the main looper is built at each call, and this class keeps no
		// reference to the returned WsApi.
		return WsApi.get(this, new Handler(getMainLooper()), null);
	}

	public Provider getProvider() {
		return LocalComplexProvider.get(this);
	}

	public SMSHelper getSMSAgent() {
		return SMSHelper.get(this);
	}

	/**
	 * Both ticket lookups return "" rather than null when appId has no stored ticket.
	 */
	protected String getUidByDb(String appId) {
		TKTEntity entity = getProvider().getTKT(appId);
		return null == entity ? "" : entity.getUID();
	}

	protected String getAccountByDb(String appId) {
		TKTEntity entity = getProvider().getTKT(appId);
		return null == entity ? "" : entity.getACCOUNT();
	}

	public void showProgress(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				// At most one dialog at a time: showing while one is up does nothing, and no
				// dialog opens once the screen is finishing. Hiding clears the field so that a
				// later show can open a new one.
				if (show && null == mProgress && !isFinishing()) {
					mProgress = ProgressDialog.show(BasicActivity.this, null,
							L10NString.getString("umgr_please_wait"), true, false);
				} else if (!show && null != mProgress) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});
	}

	public void showPrompt(TextView view, int rcode) {
		// A code without prompt text maps to "", which hides the prompt view instead of showing an
		// empty line.
		showPrompt(view, PromptResource.getResId(rcode));
	}

	public void showPrompt(final TextView view, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.setText(text);
				// INVISIBLE rather than GONE keeps the prompt's space in the layout, so nothing
				// shifts when it appears.
				view.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
			}
		});
	}

	public void showShortToast(int rcode) {
		ToastHelper.getInstance().shortToast(this, PromptResource.getResId(rcode));
	}

	/**
	 * 返回结果：通知调用方并结束界面
	 */
	protected void handleResultOnFinish(Bundle result) {
		// Whichever of result or cancel runs first answers the caller; any later call only calls
		// finish again.
		if (!mAnswered) {
			mAnswered = true;
			// The binder extra is optional; without it only setResult reaches a caller that used
			// startActivityForResult.
			ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
			if (null != response) {
				response.onResult(result);
			}
			// The same bundle also goes back as the extras of the RESULT_OK intent.
			setResult(RESULT_OK, new Intent().putExtras(result));
		}
		finish();
	}

	/**
	 * 取消：通知调用方并结束界面
	 */
	protected void handleCancelOnFinish() {
		if (!mAnswered) {
			mAnswered = true;
			ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
			if (null != response) {
				response.onCancel();
			}
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	protected AlertDialog.Builder buildAlertDialog(Context context) {
		return SDKUtils.buildAlertDialog(context);
	}

	protected void showPopupDialog(Dialog dialog) {
		if (!isFinishing()) {
			dialog.show();
		}
	}

	protected void setViewFocus(View view) {
		view.requestFocus();
	}

	/**
	 * 打开协议等网页
	 */
	protected void startAssistView(String titleKey) {
		// The URL is always the agreement constant, whatever titleKey is passed.
		Intent i = AssistActivity.getIntent(this, titleKey, Constants.AGREEMENT_URL_COOLYUN);
		// Copies only screenOrientation from this screen's extras, so the web page opens in the
		// same orientation.
		KVUtils.put(i, getIntent().getExtras(), "screenOrientation");
		startActivity(i);
	}

	/**
	 * 私有配置：此版本没有可加载的内容
	 */
	protected void loadPrivateConfig() {
	}

	protected void openBrowser(String url) {
		try {
			// If no activity can handle the URL, for example with no browser installed,
			// startActivity throws; the exception is caught and logged here.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			LogUtil.e(TAG, "[url:" + url + "] open browser failed(Exception)", e);
		}
	}

	/* 控件样式 (colours of Constants) */

	/**
	 * 确认按钮背景：按下、不可用时颜色不同
	 */
	private void confirmBackground(View view, int color) {
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first state that matches, in the order added, so the disabled
		// colour wins even while pressed, and the empty set added last acts as the default.
		background.addState(new int[] { -android.R.attr.state_enabled },
				new ColorDrawable(Constants.HINT_TEXT_COLOR));
		background.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Constants.GREY_TEXT_COLOR));
		background.addState(new int[] {}, new ColorDrawable(color));
		SDKUtils.setBackground(view, background);
	}

	private void beauty(TextView view, String text, int color, View.OnClickListener l) {
		view.setText(text);
		view.setTextColor(color);
		// A null listener leaves any click listener already on the view in place.
		if (null != l) {
			view.setOnClickListener(l);
		}
	}

	/**
	 * the clear button is shown while the field has text, the confirm button enabled
	 */
	private void watch(EditText editText, final Button clear, final Button confirm) {
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (null != clear) {
					// Runs after every edit; for example, deleting the last character hides clear
					// and disables confirm.
					clear.setVisibility(0 == s.length() ? View.INVISIBLE : View.VISIBLE);
				}
				if (null != confirm) {
					confirm.setEnabled(0 != s.length());
				}
			}
		});
	}

	protected void beautyEditText(EditText editText, String hint, Button clear) {
		editText.setHint(hint);
		editText.setHintTextColor(Constants.HINT_TEXT_COLOR);
		if (null != clear) {
			// Sets the starting visibility so that prefilled text shows the clear button before
			// any edit.
			clear.setVisibility(0 == editText.length() ? View.INVISIBLE : View.VISIBLE);
		}
		watch(editText, clear, null);
	}

	protected void beautyZeusisEditText(EditText editText, String hint, String hintColor,
			Button clear, Button confirm) {
		beautyEditText(editText, hint, clear);
		// Replaces the hint colour just set by beautyEditText; Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse.
		editText.setHintTextColor(Color.parseColor(hintColor));
		// This second watcher only updates confirm, because the one added by beautyEditText
		// already handles clear.
		watch(editText, null, confirm);
	}

	protected void beautyCleanButton(Button button, View.OnClickListener l) {
		button.setText(L10NString.getString("umgr_clear"));
		button.setTextSize(10);
		button.setPadding(0, 0, 0, 0);
		SDKUtils.setBackground(button, crMgmt.getDrawable("uac_input_clear", false));
		button.setOnClickListener(l);
	}

	protected void beautyConfirmButton(TextView view, String text, View.OnClickListener l) {
		beautyConfirmButton(view, text, "#ffffff", l);
	}

	protected void beautyConfirmButton(TextView view, String text, String color,
			View.OnClickListener l) {
		// The text colour comes from the colour string, and the background is always the blue
		// confirm state list.
		beauty(view, text, Color.parseColor(color), l);
		confirmBackground(view, Constants.BLUE_TEXT_COLOR);
	}

	protected void beautyCancelButton(Button button, String text, String color,
			View.OnClickListener l) {
		beauty(button, text, Color.parseColor(color), l);
	}

	protected void beautyZeusisConfirmButton(Button button, String text, View.OnClickListener l) {
		beauty(button, text, Constants.WHITE_TEXT_COLOR, l);
		confirmBackground(button, Constants.BLUE_TEXT_ZEUSIS);
	}

	protected void beautyZsBlueTransButton(TextView view, String text, View.OnClickListener l) {
		beauty(view, text, Constants.BLUE_TEXT_ZEUSIS, l);
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	protected void beautyNormalButton(TextView view, String text, View.OnClickListener l) {
		beauty(view, text, Constants.MAIN_TEXT_COLOR, l);
	}

	protected void beautyRegisterButton(TextView view, String text, View.OnClickListener l) {
		beauty(view, text, Constants.BLUE_TEXT_COLOR, l);
	}

	protected void beautyRadioButton(RadioButton button, String text, View.OnClickListener l,
			boolean checked) {
		beauty(button, text, Constants.MAIN_TEXT_COLOR, l);
		button.setChecked(checked);
	}

	protected void beautyTextView(TextView view, String text) {
		beauty(view, text, Constants.GREY_TEXT_COLOR, null);
	}

	protected void beautyLinkedTextView(TextView view, int color, boolean underline, String text,
			View.OnClickListener l) {
		beauty(view, text, color, l);
		if (underline) {
			// The OR keeps the view's existing paint flags and only adds the underline.
			view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	protected void beautyTitleZsBlue(TextView view, String text) {
		beauty(view, text, Constants.BLUE_TEXT_ZEUSIS, null);
	}

	protected void beautyShowPasswordButton(CheckBox checkBox, final EditText password) {
		// Starts masked whatever the checkbox's current state; the listener reacts only to later
		// changes.
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				password.setTransformationMethod(isChecked ? HideReturnsTransformationMethod
						.getInstance() : PasswordTransformationMethod.getInstance());
			}
		});
	}
}
