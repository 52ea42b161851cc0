/*
 * Screen showing the signed-in user's details. After inflating and styling the views it asks the
 * web service for basic user info with uid, tkt and appId; on success dealUser chooses an avatar
 * source and passes nickname, phone and mail to showUserInfo, which fills the contact line only
 * for an empty, blank or "coolpad" login source. Clicks close the host activity, close it and
 * notify the switch-account listener, or open the password recovery page in an AssistActivity.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.AssistActivity;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.gameassistplug.GameAssistApi;

import java.io.FileInputStream;
import java.io.IOException;

public class GameAssistUserInfoFragement extends BaseGameAssistFragment
		implements View.OnClickListener {

	private static final String TAG = "GameAssistUserInfoFragement";
	
	private View mRootView;
	
	private TextView mHeadTv;

	private ImageView mHeadIv;

	private ImageView mPhotoIv;

	private TextView mUserTv;
	
	private TextView mAccountTipTv;

	private TextView mPhoneTv;
	
	private TextView mPhoneTipTv;
	
	private TextView mPwdTipTv;
	
	private TextView mUrlTipTv;

	private TextView mUrlTv;
	
	private Button mSwitchUserBt;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated from assets/layout/uac_gameassist_userinfo.xml; getUserInfo runs after initView
		// because its callback writes into the views found there.
		mRootView = inflater.inflate(
				getmXmlResourceParser("uac_gameassist_userinfo"), container,
				false);
		initView();
		getUserInfo();
		return mRootView;
	}

	private void showUserInfo(String loginSource, String inputAccount,String nickname, String phone, String mail) {
		// Without a nickname the user text view keeps whatever text the layout gave it.
		if(!TextUtils.isEmpty(nickname)){
			mUserTv.setText(nickname);
		} else {
			LogUtil.e(TAG, "there is on nickname");
		}
		
		// Phone wins over mail: with a phone set, the phone and its tip are shown; with phone
		// empty and mail set, the mail and the email tip are shown; with both empty nothing is
		// written and an error is logged.
		if(TextUtils.isEmpty(loginSource) || TextUtils.isEmpty(loginSource.trim()) || TextUtils.equals(loginSource,"coolpad")){
			if (!TextUtils.isEmpty(phone)) {
				mPhoneTv.setText(L10NString.getString("umgr_gameassist_phone", phone));
				mPhoneTipTv.setText(L10NString.getString("umgr_gameassist_phone_tip"));
			} else if(!TextUtils.isEmpty(mail)) {
				mPhoneTv.setText(L10NString.getString("umgr_gameassist_mail", mail));
				mPhoneTipTv.setText(L10NString.getString("umgr_gameassist_email_tip"));
			} else {
				LogUtil.e(TAG, "there is on email phone");
			}
		} else {
			LogUtil.e(TAG, "unknown loginSorce : "+loginSorce);
		}
	}

	private void beautyView() {
		mHeadTv.setText(L10NString.getString("umgr_gameassist_info"));
		mHeadIv.setImageDrawable(crMgmt.getDrawable("uac_gameassist_close",
				false));
		mAccountTipTv.setText(L10NString.getString("umgr_gameassist_account_tip"));
		mPwdTipTv.setText(L10NString.getString("umgr_gameassist_pwd_manage_tip"));
		mUrlTipTv.setText(L10NString.getString("umgr_gameassist_pwd_url_tip"));
		mUrlTv.setText(L10NString.getString("umgr_gameassist_pwd_url"));
		mSwitchUserBt.setText(L10NString.getString("umgr_gameassist_switch_account"));
		SDKUtils.setBackground(mRootView, 
				crMgmt.getDrawable("uac_gameassist_bg", true, DisplayMetrics.DENSITY_XHIGH));
		SDKUtils.setBackground(mPhotoIv, 
				crMgmt.getDrawable("uac_gameassist_photo_default", false, DisplayMetrics.DENSITY_XHIGH));
		SDKUtils.setBackground(mSwitchUserBt, 
				crMgmt.getStatusDrawable("uac_gameassist_button_normal", 
						"uac_gameassist_button_press", true));
	}

	private void initView() {
		mHeadTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_tv");
		mHeadIv = (ImageView) mRootView
				.findViewWithTag("uac_gameassist_info_iv");
		mPhotoIv = (ImageView) mRootView
				.findViewWithTag("uac_gameassist_info_photo_iv");
		mUserTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_username");
		mAccountTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_account_tip");
		mPhoneTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_phone");
		mPhoneTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_phone_tip");
		mPwdTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_pwd_tip");
		mUrlTipTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_pwd_tip");
		mUrlTv = (TextView) mRootView
				.findViewWithTag("uac_gameassist_info_pwd_url");
		mUrlTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mSwitchUserBt = (Button) mRootView
                .findViewWithTag("uac_gameassist_info_switch_user");
		// With SSO enabled the switch button is made INVISIBLE, which keeps its space in the
		// layout; its click listener is still attached below.
		if(SystemUtils.checkSsoEnable(mContext, null)){
			mSwitchUserBt.setVisibility(View.INVISIBLE);
		}
		// beautyView writes to every view field, so it must follow the lookups.
		beautyView();
		mHeadIv.setOnClickListener(this);
		mSwitchUserBt.setOnClickListener(this);
		mUrlTv.setOnClickListener(this);
	}

	private void getUserInfo() {
		// User info is fetched on every onCreateView; a non-zero code goes to showLongToast and
		// leaves the views as styled.
		mWsApi.getBasicUserInfo(uid, tkt, appId, new BasicWsApi.OnBundleListener() {

			@Override
			public void onDone(int rcode, Bundle bundle) {
				LogUtil.d(TAG, "getBasicUserInfo bundle : " + bundle);
				if (rcode == 0) {
					dealUser(bundle);
				} else {
					showLongToast(rcode);
				}
			}

		});
	}

	private void dealUser(Bundle bundle) {
		String nickname = KVUtils.get(bundle, "nickname");
		String phone = KVUtils.get(bundle, "phone");
		String mail = KVUtils.get(bundle, "email");
		String userLogoUrl = KVUtils.get(bundle, "headimage");
		String photoPath = KVUtils.get(bundle, "localAvatarUrl");
		// A local avatar path takes precedence: the "headimage" URL is downloaded only when
		// "localAvatarUrl" is empty, and if the local file can't be decoded the URL is not tried.
		if (!TextUtils.isEmpty(photoPath)) {
			Bitmap photo = getLoacalBitmap(photoPath);
			if (photo != null) {
				mPhotoIv.setImageBitmap(photo);
			}
		} else if(!TextUtils.isEmpty(userLogoUrl)){
			doGetUserLogo(userLogoUrl);
		}
		
		LogUtil.d(TAG, "loginSorce : " +loginSorce);
		// Same login-source rule as in showUserInfo: empty, whitespace-only or "coolpad" passes;
		// any other source shows no nickname or contact details.
		if(TextUtils.isEmpty(loginSorce) || TextUtils.isEmpty(loginSorce.trim()) || TextUtils.equals(loginSorce,"coolpad")){
			showUserInfo(loginSorce, inputAccount,nickname, phone, mail);
		} else {
			LogUtil.e(TAG, "unknown loginSorce : "+loginSorce);
		}
	}
	
	private void doGetUserLogo(String appLogoUrl){
		// The service reports a local file path for the logo. Success needs both rcode 0 and a
		// non-empty path; otherwise the code, which may be 0 with an empty path, goes to
		// showLongToast.
		mWsApi.getUserLogo(uid, appLogoUrl, new BasicWsApi.OnGetUserLogoListener() {
			
			@Override
			public void onDone(int rcode, String photoPath) {
				if (0 == rcode && !TextUtils.isEmpty(photoPath)) {
					Bitmap photo = getLoacalBitmap(photoPath);
					// A file that doesn't decode leaves the default photo background in place.
					if (photo != null) {
						mPhotoIv.setImageBitmap(photo);
					}
				} else {
					showLongToast(rcode);
				}
			}
		});
	}

	/**
	 * Returns null when the file is missing or cannot be read. The stream is closed here, and
	 * decodeStream may itself return null for data it cannot decode.
	 */
	private Bitmap getLoacalBitmap(String url) {
		try (FileInputStream fis = new FileInputStream(url)) {
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			LogUtil.e(TAG, "getLoacalBitmap error ", e);
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// String.valueOf turns a missing tag into "null", which matches no branch.
		String tag = String.valueOf(v.getTag());
		
		if(TextUtils.equals(tag, "uac_gameassist_info_iv")){
			mGetObjectFromActivityListener.finishActivity();
		} else if(TextUtils.equals(tag, "uac_gameassist_info_switch_user")){
			// The activity is closed before the switch-account listener is notified.
			mGetObjectFromActivityListener.finishActivity();
			GameAssistApi.noticeSwitchAccountListen();
		}else if(TextUtils.equals(tag, "uac_gameassist_info_pwd_url")) {
			 // Opens the password recovery page in AssistActivity, tagged with from=gameassist and
			 // the current screen orientation; the host activity stays open.
			 Intent mIntent = null;
			 //找回密码
	          mIntent = AssistActivity.getIntent(
	            		mContext,
	        		"umgr_findpwd",
	        		"https://accounts.example/mobile/forget/?titlebar=0");
	            KVUtils.put(mIntent, "from", "gameassist");
	            KVUtils.put(mIntent, "screenOrientation", screenOrientation);
	            // NEW_TASK lets startActivity work even when mContext is not an Activity context.
	            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            mContext.startActivity(mIntent);
		}
	}
}
