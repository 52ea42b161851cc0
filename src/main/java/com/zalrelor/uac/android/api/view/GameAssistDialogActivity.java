/*
 * Shows a two-button prompt dialog whose message and confirm-button label come from the launching
 * intent's "gameassistprompt" and "btnname" extras. onCreate sets up the layout through the base
 * class, finds views by tag, styles them, then fills in the text. onClick picks the confirm action
 * by comparing the button's current label with localized strings: one label opens a download link,
 * the other turns off the assistant window preferences and stops its polling service. Every button
 * click clears the dialog-shown flag and closes the activity, and the back key is swallowed.
 */
package com.zalrelor.uac.android.api.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.basic.BasicActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgService;
import com.zalrelor.uac.android.gameassistplug.message.PollingUtils;

public class GameAssistDialogActivity extends BasicActivity implements View.OnClickListener{

	private static final String TAG = "RnaDialogActivity";

	private Button uacidentityokbtn;
	private Button uacidentitycancelbtn;
	private LinearLayout uacdialogwraper;
	private Context mContext;
	private TextView mprompt;
	
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Runs before initView because the tag lookups there read mRootView from the base class.
		super.onCreate(savedInstanceState, "uac_gameassist_prompt_dialog","","");
		
		initView();
		beautyView();
		String prompt = KVUtils.get(getIntent(), "gameassistprompt");
		String btnname = KVUtils.get(getIntent(), "btnname");
		mprompt.setText(prompt);
		uacidentityokbtn.setText(btnname);
		// onClick and hideGameAssistService use mContext, and they can only run after onCreate has
		// set it.
		mContext = this;
	}
	
	private void initView(){
		uacidentityokbtn=(Button) mRootView.findViewWithTag("uac_identity_ok_btn");
		uacidentitycancelbtn=(Button) mRootView.findViewWithTag("uac_identity_cancel_btn");
		mprompt = (TextView) mRootView.findViewWithTag("uac_gameassist_dialog_tv");
		uacdialogwraper = (LinearLayout) mRootView.findViewWithTag("uac_dialog_wraper");
		SDKUtils.setBackground(uacdialogwraper, crMgmt.getDrawable("uac_rna_background", true));
	}
	
	private void beautyView(){
		beautyConfirmButton(uacidentityokbtn,L10NString.getString("uac_identity_confirm"), "#ffffff", this);
		beautyCancelButton(uacidentitycancelbtn,L10NString.getString("uac_identity_cancel"), "#808080", this);
		
	}

	@Override
	public void onClick(View v) {

		String mTag = String.valueOf(v.getTag());
		// This label was set from the btnname extra in onCreate, so the launcher's extra decides
		// which confirm action runs.
		String curbtnname = (String) uacidentityokbtn.getText();
		// Cancel does nothing of its own and falls through to the shared flag reset and finish
		// below.
		if (TextUtils.equals(mTag, "uac_identity_cancel_btn")) {
			
		}else if (TextUtils.equals(mTag, "uac_identity_ok_btn")) {
			// If the label matches neither localized string, confirm only closes the dialog.
			if(curbtnname.equals(L10NString.getString("zalrelor_game_download_btnname"))){ // 下载button
				Uri uri = Uri.parse("https://downloads.example/group3/local_upload/09/09480e1cb8c23a5627c23549bef09efd.apk");					
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(intent); 
			}else if(curbtnname.equals(L10NString.getString("zalrelor_game_hide_btnnamet"))){//隐藏button
				hideGameAssistService();
			}
		}
		
		
		// Reached on every button path, so the flag is cleared whichever button was pressed.
		CoolpadStatUtil.isDownGameDialoShow = false;
		finish();
	}

	/**
	 * 实现androidkeydown backkey事件
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {	
		case KeyEvent.KEYCODE_BACK:
		      // Returning true consumes Back, so the dialog can be left only through a button.
		      return true;
		default:
		      return super.onKeyDown(keyCode, event);
		}
	}
	
	private void hideGameAssistService(){
		// showwin turns the window off, and userHideShowwin records that the user chose this.
		// Polling for AssistMsgService is then stopped with an intent aimed at that service.
		PreferenceUtil.getInstance().putBoolean("showwin", false);
		PreferenceUtil.getInstance().putBoolean("userHideShowwin", true);
		Intent intent = new Intent(mContext,AssistMsgService.class);
		PollingUtils.stopPollingService(mContext, intent);
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	@SuppressWarnings("static-access")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
			// If a view has focus, the touch hides the soft keyboard and returns that call's
			// result, skipping the default handling. With no focus, or if that throws, the base
			// handler runs.
			if (null != this.getCurrentFocus()){  
			    InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);     
			    	return  mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);      
			}  
		}catch(Exception e){
			e.printStackTrace();
		}

		  return super.onTouchEvent(event);  
		}
}
