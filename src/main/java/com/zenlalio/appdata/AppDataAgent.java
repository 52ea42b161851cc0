/*
 * Static facade of the analytics SDK that forwards each public call to one shared
 * AppDataController, to EventHandler for device identifiers, or to ConfigUtil for the server
 * address. onResume and onPause are meant to be called as a pair for each activity, and custom
 * events go through onEvent. The upload-policy constants are collected in a table that
 * isPolicyParamValid checks against.
 */
package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.object.BaseEvent;

public class AppDataAgent {

    public static final int UPLOAD_POLICY_REALTIME = 0; 


	public static final int UPLOAD_POLICY_BATCH = 1; 


	public static final int UPLOAD_POLICY_WIFI_ONLY = 2;


	public static final int UPLOAD_POLICY_INTERVAL = 3; 


	public static final int UPLOAD_POLICY_WHILE_INITIALIZE = 4;
	

	public static final int UPLOAD_POLICY_MIX = 5;

	/**
	 * The default has the same value as UPLOAD_POLICY_MIX (5), so it needs no separate entry in
	 * the table below.
	 */
	public static final int UPLOAD_POLICY_DEFAULT = 5;


	private static final int[] UPLOAD_POLICY_TYPE_LIST = new int[] {
			UPLOAD_POLICY_REALTIME, UPLOAD_POLICY_BATCH,
			UPLOAD_POLICY_WIFI_ONLY, UPLOAD_POLICY_INTERVAL,
			UPLOAD_POLICY_WHILE_INITIALIZE, UPLOAD_POLICY_MIX };



	/**
	 * Created when the class initialises, so the controller's two worker threads start on first
	 * use of any member.
	 */
	private static final AppDataController mController = new AppDataController();

	static AppDataController getAgentController() {
		return mController;
	}
	




	/**
	 * Linear search over the six known constants: 3 returns true, while 6 or -1 return false.
	 */
	static boolean isPolicyParamValid(int policy) {
		for (int p : UPLOAD_POLICY_TYPE_LIST) {
			if (p == policy) {
				return true;
			}
		}
		return false;
	}

	public static void initSDK(Context context) {
		// Passing null keeps any appkey and channel set earlier, because the controller only
		// overwrites them with non-empty values.
		initSDK(context, null, null);
	}

	/**
	 * Init sdk and set app key and channel.
	 * 
	 * @param context
	 *            The context.
	 * @param appkey
	 *            The app key.
	 * @param channel
	 *            The channel.
	 */
	public static void initSDK(Context context, String appkey, String channel) {
		mController.init(context, appkey, channel);
	}

	public static void setDebugMode(boolean debugMode) {
		AppDataController.setDebugMode(debugMode);
	}
	public static void onResume(Context context) {
		mController.onResume(context);
	}

	public static void onPause(Context context) {
		mController.onPause(context);
	}

	/**
	 * Null events are dropped here, so the controller never receives them.
	 */
	public static void onEvent(Context context, BaseEvent event) {
		if (event == null) {
			return;
		}
		mController.recordEvent(context, event);
	}
	public static void flushImmediately(Context context) {
		mController.flushEvents(context);
	}
	public static void setUserInfo(Context context, long userId,
			String userIdSource) {
		AppDataController.setUserId(context, userId, userIdSource);
	}

	public static String getSDKVersion() {
		return "appdata_1.3.7";
	}

	public static void onUploadTodayData(Context context) {
		mController.uploadTodayData(context);
	}
	
	/**
	 * Initialize, Uninitialize and onUploadTodayData all start the same asynchronous flush.
	 */
	public static void Initialize(Context context) {
		mController.uploadTodayData(context);
	}
	
	public static void Uninitialize(Context context) {
		mController.uploadTodayData(context);
	}
	
	
	
	public static void setLocation(double latitude,double longitude) {
		mController.setLocation(latitude,longitude);
	}
	
	public static void setTestServer(Context context) {
		ConfigUtil.setTestBizUrl(context);
	}
	
	public static void setOffcialServer(Context context) {
		ConfigUtil.setDefaultBizUrl(context);
	}
	
	
	public static void setGaryServer(Context context) {
		ConfigUtil.setGrayBizUrl(context);
	}
	
	public static void setDevServer (Context context) {
		ConfigUtil.setDevBizUrl(context);
	}
	
	
	/**
	 * Returns the same value the controller sends as "udid" in every upload header.
	 */
	public static String getClientId(Context context){
		return EventHandler.getCuid(context);
	}
	

	public static String getImei(Context context){
		return EventHandler.getImei(context);
	}
	
	public static String getServerUrl(Context context) {
		return ConfigUtil.getBizUrl(context);
	}


}
