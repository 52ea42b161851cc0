/*
 * Base for the game-assist screens: on attach it takes the web-service API, SMS helper and
 * argument bundle from the host activity and copies the session values (appId, uid, tkt, account
 * names, login source, orientation, screen type) into protected fields that subclasses read.
 * Subclasses inflate their layouts from asset XML through getmXmlResourceParser and fill statistic
 * maps through dataEyeOnEvent. onAttach must have run before any of these fields are used.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;
import com.zalrelor.uac.android.common.ws.SMSHelper;
import com.zalrelor.uac.android.common.ws.WsApi;
import com.zalrelor.uac.android.gameassistplug.GameAssistContant;
import com.zalrelor.uac.android.gameassistplug.GetFromActivityListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseGameAssistFragment extends BaseFragment {

	protected int type = 0;
	protected String appId;
	protected String uid;
	protected String tkt;
	protected String inputAccount;
	protected String loginSorce;
	protected String account;
	protected int screenOrientation;

	protected XmlResourceParser mXmlResourceParser;
	protected AssetManager mAssetManager;
	protected GetFromActivityListener mGetObjectFromActivityListener;
	protected SMSHelper mSMSHelper;
	protected WsApi mWsApi;
	protected Bundle mBundle;
	protected CustomResourceMgmt crMgmt;
	/**
	 * Shared scratch map for statistic events; subclasses clear it before each use so values from
	 * an earlier event don't carry over.
	 */
	protected Map<String, String> mapDataEye = new HashMap<String, String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement GetFromActivityListener; if it doesn't, the cast
			// fails and is rethrown with the activity's name in the message.
			mGetObjectFromActivityListener = (GetFromActivityListener)activity;
		if(crMgmt == null){
				crMgmt = CustomResourceMgmt.get(mContext.getApplicationContext());
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GetObjectFromActivityListener");
		}
		// These reads depend on the listener assigned in the try block, so they must stay after
		// it.
		mWsApi = mGetObjectFromActivityListener.getWsApi();
		mSMSHelper = mGetObjectFromActivityListener.getSMSAgent();
		mBundle = mGetObjectFromActivityListener.getBundle();
		appId = KVUtils.get(mBundle, "appId");
		// A bundle without "screenOrientation" falls back to portrait.
		screenOrientation = KVUtils.getInt(mBundle, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		uid = KVUtils.get(mBundle, "uid");
		tkt = KVUtils.get(mBundle, "tkt");
        account = KVUtils.get(mBundle, "username"); 
		loginSorce = KVUtils.get(mBundle, "loginsource");
		// Defaults to the username read two lines above, so a bundle without "inputaccount" gives
		// inputAccount equal to account.
		inputAccount = KVUtils.get(mBundle, "inputaccount", account);
        account = KVUtils.get(mBundle, "username");
        // A bundle without "ACTIVITY_TYPE" yields GAMEASSIST_TYPE_INFO.
        type = KVUtils.getInt(mBundle, "ACTIVITY_TYPE", GameAssistContant.GAMEASSIST_TYPE_INFO);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The saved state is only logged; nothing is restored from it.
		if (savedInstanceState != null) {
			LogUtil.d(TAG, "onCreateView Bundle : "
					+ savedInstanceState.toString());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * For example "uac_gameassist_upgrade" opens "assets/layout/uac_gameassist_upgrade.xml". The
	 * AssetManager is fetched once and cached, and the parser is kept in mXmlResourceParser as
	 * well as returned.
	 */
	protected XmlResourceParser getmXmlResourceParser(String mXmlFileName) {
		if (mAssetManager == null) {
			mAssetManager = getResources().getAssets();
		}
		try {
			mXmlResourceParser = mAssetManager.openXmlResourceParser("assets/layout/"
					+ mXmlFileName + ".xml");
		} catch (IOException e) {
			LogUtil.e(TAG, "Parser [mXmlFileName : " + mXmlFileName
					+ ".xml ]+                                                           error : ",
					e);
		}

		return mXmlResourceParser;
	}
	
	/**
	 * 数据统计
	 */
	protected void dataEyeOnEvent(String eventId, Map<String, String> map) {
		// Writes the common fields into the caller's map in place, overwriting any entries with
		// the same keys.
		map.put("appId", appId);
		map.put("uid", uid);
		map.put("clientype", "android");
		map.put("devmodel", getDeviceModel());
		map.put("netype", getNetworkType());
		map.put("time", TimeUtils.nowTime());
	}
	
	protected String getDeviceModel(){
		String devicemodel = SystemUtils.getDeviceModel();
		// An empty model is stored as "unknown" so the statistic value is never blank.
		if(TextUtils.isEmpty(devicemodel)){
			devicemodel = "unknown";
		}
		return devicemodel;
	}
	
	protected String getNetworkType(){
		String nettype = SystemUtils.getNetworkType(ContextUtils.getContext());
		// Same fallback as the device model: an empty network type becomes "unknown".
		if(TextUtils.isEmpty(nettype)){
			nettype = "unknown";
		}
		return nettype;
	}
}
