/*
 * Declares the user-profile calls: UserParams holds request paths and profile field names, and the
 * two listener interfaces carry a result bundle or an ErrInfo.
 */
package com.zalrelor.uac.android.api.support;

import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.api.ResultFuture;

import java.util.List;

public interface UserInfo {
	
	static class UserParams {
		/**
		 * Unlike the score paths, these begin with uac/; each is passed as the method argument to
		 * doPostHttp and resolved by getBuilder.
		 */
		public static final String API_GETBASICUSERINFO = "uac/api/user/get_basic_user_info";
		public static final String API_GETDETAILUSERINFO = "uac/api/user/get_detail_user_info";
		public static final String API_CHNAGENICKNAME = "uac/api/user/change_nickname_by_token";
		public static final String API_CHNAGEHEADIMAGE = "uac/api/user/change_headimg_by_token";
		public static final String API_CHNAGEUSERINFO = "uac/api/user/change_userinfo_by_token";
		
		/**
		 * Field names as sent and received; nickname and headimage also serve as changetype values
		 * that CoolUserInfo.changeUserInfo matches to pick a change path.
		 */
		public static final String KEY_NICKNAME = "nickname";
		public static final String KEY_GENDER = "gender";
		public static final String KEY_BIRTHDAY = "birthday";
		public static final String KEY_FULLNAME = "fullname";
		public static final String KEY_AGE = "age";
		public static final String KEY_SIGNATURE = "mood";
		public static final String KEY_AVATAR_URL = "headimage";
		public static final String KEY_AVATAR_HD_URL = "highDefUrl";
		public static final String KEY_EDUCATION = "education";
		public static final String KEY_GRADUATED_UNIVERSITY = "graduatedUniversity";
		public static final String KEY_PROFESSION = "profession";
		public static final String KEY_COMPANY = "company";
		public static final String KEY_POSITION = "position";
		public static final String KEY_CITY = "city";
		public static final String KEY_ADDRESS = "address";
		public static final String KEY_POSTCODE = "postcode";
		public static final String KEY_BIND_PHONE = "phone";
		public static final String KEY_BIND_EMAIL = "email";
		public static final String KEY_BIND_QQ = "qqBinded";
		public static final String KEY_BIND_SINAWEIBO = "sinaWeiboBinded";
		public static final String KEY_BIND_MSN = "msnBinded";
	}
	
	/**
	 * CoolUserInfo calls one of these for each call it accepts: onResult with the response bundle,
	 * which carries rcode 0, or onError. A call rejected for missing arguments gets onError before
	 * it returns.
	 */
	static interface OnUserInfoListener {
		public void onResult(Bundle bundle);
		public void onError(ErrInfo err);
	}
	
	static interface OnGetBindListener {
		public void onResult(Bundle bundle, List<Bundle> outInfo);
		public void onError(ErrInfo err);
	}
	
	public ResultFuture<Bundle> getBasicUserInfoSync(Bundle bundle, Handler handler, OnResultListener resultListener);
	
	public int getBasicUserInfo(Bundle bundle, OnUserInfoListener listener);
	
	public int getDetailUserInfo(Bundle bundle, OnUserInfoListener listener);
	
	public int getUserPhoto(Bundle bundle, OnUserInfoListener listener);
	
	public int changeUserInfo(Bundle bundle, OnUserInfoListener listener);
	
	public int getBindDevice(Bundle bundle, OnGetBindListener listener);

	/**
	 * method is the relative request path, not an HTTP verb; the bundle supplies both the
	 * credentials checked up front and every field sent in the body.
	 */
	public int doPostHttp(String method, Bundle bundle, OnUserInfoListener listener);
	
	public int doThirdPostHttp(String method, Bundle bundle, OnUserInfoListener listener);
}
