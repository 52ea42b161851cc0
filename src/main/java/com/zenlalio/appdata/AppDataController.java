/*
 * Central state of the SDK. It owns two handler threads, keeps the appkey, channel and user id in
 * preferences, tracks one open page event between onResume and onPause, and builds the header and
 * body JSON that PackTask merges into an upload file. Events go to EventHandler, which posts to
 * MessageHandler on the send thread; MessageHandler then queues pack, check and upload tasks on
 * workHandler. Device fields for the header are cached on the first non-empty lookup. After each
 * send, handleResponse writes the policy and timing values returned by the server into ConfigUtil.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zenlalio.appdata.file.ConfigUtil;
import com.zenlalio.appdata.file.FileHeaderBuilder;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.StorageSizeUtil;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.EventType;
import com.zenlalio.appdata.object.SdkEvent;
import com.zenlalio.appdata.object.ServerResponse;
import com.zenlalio.appdata.object.TextStyle;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppDataController {

	/**
	 * -1 means unset; buildHeader emits coordinates only when both values are non-negative, so any
	 * negative latitude or longitude is treated the same as unset.
	 */
	private double latitude = -1, longitude = -1;

	private Handler mainHandler;
	Handler workHandler;

	EventHandler eventSender;

	private String appKey;
	private String channel;


	private AppEvent activityEvent;

	/**
	 * Read by UploadCheckTask, which skips uploading off WiFi when this equals
	 * UPLOAD_POLICY_WIFI_ONLY.
	 */
	int uploadPolicy = AppDataAgent.UPLOAD_POLICY_MIX; 

	public static long uploadCount = 0;
	public static long failureCount = 0;
	public static long retryCount = 0;
	public static long realtimeSuccessCount = 0;

	private String udid;

	/**
	 * MessageHandler on the send thread only forwards requests, and all packing, checking and
	 * uploading runs serially on the single thread behind workHandler.
	 */
	AppDataController() {
		HandlerThread handlerThread = new HandlerThread(
				"AppDataAgentController");
		HandlerThread sendThread = new HandlerThread("AppDataAgentController");
		handlerThread.start();
		sendThread.start();
		workHandler = new Handler(handlerThread.getLooper()); 
		mainHandler = new MessageHandler(this, sendThread.getLooper()); 

		eventSender = new EventHandler(mainHandler);
	}



	/**
	 * Synchronized so that concurrent init calls do not interleave. Empty arguments leave the
	 * stored value untouched, and a missing key or channel only logs a warning; init never throws.
	 */
	final synchronized void init(Context context, String appKey, String channel) {
		SharedPreferences sdkPrefs = EventHandler.getSdkUserPrefs(context);
		if (!TextUtils.isEmpty(appKey)) {
			this.appKey = appKey;
			EventHandler.putPrefString(sdkPrefs, "appKey", this.appKey);
		}
		if (!TextUtils.isEmpty(channel)) {
			this.channel = channel;
			EventHandler.putPrefString(sdkPrefs, "channel", this.channel);
		}

		if (TextUtils.isEmpty(this.appKey) || TextUtils.isEmpty(this.channel)) {
			Logger.warn("AppDataAgentController",
					"SDK init fail,please check appkey and channel");
		}
	}




	/**
	 * The id and its source are set or cleared independently: (42, null) stores "42" and removes
	 * any stored source, while (0, "x") clears the id and keeps "x".
	 */
	static void setUserId(Context context, long userId, String userIdSource) {
		SharedPreferences sp = EventHandler.getAgentUserPrefs(context);
		if (userId <= 0) {
			Logger.info("AppDataAgentController", "Clear user id.");

			EventHandler.removePref(sp, "user_id");
		} else {
			Logger.info("AppDataAgentController", "Set user id:" + userId);
			EventHandler.putPrefString(sp, "user_id", Long.toString(userId));
		}

		if (TextUtils.isEmpty(userIdSource)) {
			Logger.info("AppDataAgentController", "Clear user id source.");
			EventHandler.removePref(sp, "id_source");
		} else {
			Logger.info("AppDataAgentController", "Set user id source:"
					+ userIdSource);
			EventHandler.putPrefString(sp, "id_source", userIdSource);
		}
	}


	final void flushEvents(Context context) {
		eventSender.flushCache(context);
	}

	static void setDebugMode(boolean debugMode) {
		Logger.setDebugMode(debugMode);
	}

	/**
	 * A second onResume without an onPause discards the open event after a warning, so only the
	 * latest page is timed.
	 */
	final void onResume(Context context) {
		if (activityEvent != null) {
			Logger.warn(
					"AppDataAgentController",
					"Illegal state on calling onResume(), recent activity did not call onPaused:"
							+ activityEvent.getPackageName());
			activityEvent = null;
		}
		activityEvent = new AppEvent(context,EventType.PAGE_TRACK);
		
		activityEvent.setStartTime(System.currentTimeMillis());
	}

	final void onPause(Context context) {
		if (activityEvent == null) {
			Logger.warn("AppDataAgentController",
					"Illegal state on calling onPause(), no recent activity started.");
			return;
		}

		// The stored name is compared with the class name of the pausing context. A mismatch drops
		// the event without recording it, and on both paths the slot is cleared for the next
		// onResume.
		String startActivityName = activityEvent.getPackageName();
		String stopActivityName = context.getClass().getName();
		if (!stopActivityName.equals(startActivityName)) {

			Logger.warn("AppDataAgentController", "Current class "
					+ stopActivityName + " does not match early one "
					+ startActivityName);
		} else {
			activityEvent.setEndTime(System.currentTimeMillis());
			
			eventSender.onEvent(context, activityEvent);
		}

		activityEvent = null;
	}

	final void recordEvent(Context context, BaseEvent event) {
		eventSender.onEvent(context, event);
	}



		final void setLocation(double la, double lo) {
		this.latitude = la;
		this.longitude = lo;
	}

	private int timezone = -1;
	private String carrier;
	private String deviceModel;
	private String macAddress;
	private String country;
	private String language;
	private String appVersionName;
	private String osVersion;


	/**
	 * Returns null for a null context or for any exception while filling fields.
	 * containType29Event changes the last putString argument for country, language and osVer (1
	 * instead of 0) and for cpbVer (1 instead of 2).
	 */
	JSONObject buildHeader(Context context, boolean containType29Event) {
		if (context == null) {
			Logger.warn("AppDataAgentController",
					"Unexpected null context while building header.");
			return null;
		}
		// Uses the application context so that cached lookups hold no activity.
		context = context.getApplicationContext();
		// The appkey falls back to the value init stored in preferences, and then to a fixed
		// constant, so a header can still be built before init.
		if (TextUtils.isEmpty(appKey)) {
			appKey = EventHandler.getAppKey(context);
		}

		String appkeyTemp;
		if (TextUtils.isEmpty(appKey)) {
			Logger.debug("AppDataAgentController",
					"Unexpected null appkey while building header.");
			appkeyTemp = "1A15DDDE8765818BD69F2B1D9C788EB0";
		} else {
			appkeyTemp = appKey;
		}

		SharedPreferences userPrefs = EventHandler
				.getAgentUserPrefs(context);
		FileHeaderBuilder mBuilder = new FileHeaderBuilder(context);
		try {
			if (!(latitude < 0) && !(longitude < 0)) {
				mBuilder.putLocation("longitude", longitude);
				mBuilder.putLocation("latitude", latitude);
			}


			// udid, channel, appVersionName, carrier, deviceModel, country and language are
			// fetched once and kept in fields; a lookup that returns empty is tried again on the
			// next header.
			if(TextUtils.isEmpty(udid)) {
				udid = EventHandler.getCuid(context);
			}

			mBuilder.putString("udid",udid, 1);
			mBuilder.putString("appKey", appkeyTemp, 1);
			if (TextUtils.isEmpty(channel)) {
				channel = EventHandler.getChannel(context);
			}
			mBuilder.putString("channel", channel, 1);

			mBuilder.putString("uid", EventHandler.getPrefString(userPrefs, "user_id", null), 1);
                   

			mBuilder.putString("uidsource",EventHandler.getPrefString(userPrefs, "id_source", null), 1);
                   
			mBuilder.putString("sdkVerCode", AppDataAgent.getSDKVersion(), 1);

			if (TextUtils.isEmpty(appVersionName)) {
				appVersionName = EventHandler.getVersionName(context);
			}
			mBuilder.putString("appVerName", appVersionName, 1);

			if (containType29Event) {
				mBuilder.putString("country", getCountry(context), 1);
				mBuilder.putString("language", getLanguage(context), 1);
				mBuilder.putString("osVer", getOsVersion(), 1);
				mBuilder.putString("cpbVer", Build.DISPLAY, 1);
			} else {
				mBuilder.putString("country", getCountry(context), 0);
				mBuilder.putString("language", getLanguage(context), 0);
				mBuilder.putString("osVer", getOsVersion(), 0);
				mBuilder.putString("cpbVer", Build.DISPLAY, 2);
			}
			// -1 means the offset has not been read yet, so a real offset equal to -1 is read
			// again on every call.
			if (timezone == -1) {
				timezone = EventHandler.getTimeZoneOffset(context);
			}
			mBuilder.putLong("timezone", timezone);
			mBuilder.putString("imei", EventHandler.getImei(context), 1);

			mBuilder.putLong("time", System.currentTimeMillis());

			// The MAC is read only when ACCESS_WIFI_STATE is granted; on failure it stays null, is
			// sent as null, and is looked up again on the next header.
			if (TextUtils.isEmpty(macAddress)) {
				String mac = null;
				if (EventHandler.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
					WifiInfo wifiInfo = ((WifiManager) context
							.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					mac = wifiInfo.getMacAddress();
				}
				if (!TextUtils.isEmpty(mac)) {
					macAddress = mac.toUpperCase();
				} else {
					Logger.error("CommonUtil",
							"Can not get mac address. Missing permission android.permission.ACCESS_WIFI_STATE ?");
					macAddress = null;
				}
			}
			mBuilder.putString("mac", macAddress, 1);

			// netType joins the first two entries of the array as "a|b", so getNetworkDetail must
			// return at least two elements.
			String networkDetail[] = EventHandler.getNetworkDetail(context);
			mBuilder.putString("netType", networkDetail[0] + "|"+ networkDetail[1], 1);
             
			if (TextUtils.isEmpty(carrier)) {
				carrier = EventHandler.getSimOperatorName(context);
			}
			mBuilder.putString("carrier", carrier, 1);

			mBuilder.putString("brand", android.os.Build.BRAND, 1);

			if(TextUtils.isEmpty(deviceModel)) {
				deviceModel =  android.os.Build.MODEL;
			}
			mBuilder.putString("model", deviceModel, 1);

			// These three values go through putLocation, the same setter used for the coordinates,
			// not through putString.
			mBuilder.putLocation("useStorage", StorageSizeUtil.getExternalAvailableSize());

			mBuilder.putLocation("androidId", EventHandler.getAndroidId(context));

			mBuilder.putLocation("imei_rom", EventHandler.getImeiByReflection(context));

		} catch (Exception e) {

			Logger.info("AppDataAgentController",
					"An error occured while constructing header.", e);
			return null;
		}
		return mBuilder.getJson();
	}

	/**
	 * Reads the files of types 0, 1 and 2 in the directory, but only the first non-empty one goes
	 * into the body, under "app", "content" or "pay" in that order. If app and pay both hold data,
	 * only app is included. A directory with no data gives an empty object, and unparseable JSON
	 * gives null.
	 */
	static JSONObject buildBody(File file) {
		if (file == null || !file.isDirectory()) {
			Logger.warn("AppDataAgentController",
					"Invalid base dir while constructing body.");
			return null;
		}
		JSONObject body = new JSONObject();
		try {

			String appBody = FileHeaderBuilder.readFileByType(file, 0);
			String contentBody = FileHeaderBuilder.readFileByType(file, 1);
			String payBody = FileHeaderBuilder.readFileByType(file, 2);
			if (!TextUtils.isEmpty(appBody)) {
				body.put("app", new JSONArray(appBody));
			} else if (!TextUtils.isEmpty(contentBody)) {
				body.put("content", new JSONArray(contentBody));
			} else if (!TextUtils.isEmpty(payBody)) {
				body.put("pay", new JSONArray(payBody));
			}
		} catch (Exception e) {

			Logger.info("AppDataAgentController",
					"An error occured while constructing body.", e);
			return null;
		}
		return body;
	}

	/**
	 * Returns an empty object for an empty eventJson, and null for an unknown event type or
	 * unparseable JSON.
	 */
	static JSONObject buildEventBody(String eventJson, BaseEvent event) {
		JSONObject body = new JSONObject();
		if (!TextUtils.isEmpty(eventJson)) {
			try {

				// Only AppEvent, SdkEvent and CrashEvent are accepted, and all three are wrapped
				// under "app".
				if (event instanceof AppEvent || event instanceof SdkEvent || event instanceof CrashEvent) {
					body.put("app", new JSONArray(eventJson));
				} else {

					Logger.warn("AppDataAgentController",
							"Not found known sub event type cast this event!");
					body = null;
				}
			} catch (Exception e) {

				Logger.info("AppDataAgentController",
						"An error occured while constructing body.", e);
				return null;
			}
		}
		return body;
	}


	/**
	 * Returns at once; the packing runs later on the worker thread through EventHandler.
	 */
	final void uploadTodayData(Context context) {
		Logger.info("AppDataAgentController", "onUploadTodayData 2 ");
		eventSender.flushAsync(context);
	}

	/**
	 * Cached in the field after the first non-empty read.
	 */
	String getOsVersion() {
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = android.os.Build.VERSION.RELEASE;
		}
		return osVersion;
	}

	private String getCountry(Context context) {
		if (TextUtils.isEmpty(country)) {
			country = EventHandler.getCountry(context);
		}
		return country;
	}

	private String getLanguage(Context context) {
		if (TextUtils.isEmpty(language)) {
			language = EventHandler.getLanguage(context);
		}
		return language;
	}


	/**
	 * Scans only the "app" array for an element whose "type" is the string "29". A JSON error is
	 * printed and counts as false. PackTask uses the result to pick the header variant.
	 */
	static boolean hasType29Event(JSONObject body) {
		if(body == null) {
			return false;
		}

		if(!body.has("app")) {
			return false;
		}
		JSONArray array;
		try {
			array = body.getJSONArray("app");
			for (int i = 0, size = array.length(); i < size; i++) {
				JSONObject ob = array.getJSONObject(i);
				if (ob.has("type")) {
					if (ob.getString("type").equals("29")) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 上传成功后按应答正文处理服务器返回的设置
	void handleUploadResponse(Context context, TextStyle response) {
		handleResponse(context, new ServerResponse(response.getText()));
	}

	// Logs the server result and stores the settings it returns.
	void handleResponse(Context context, ServerResponse response) {
		// Code 0 skips both the logging and the config updates. Any other code, including 128,
		// which is logged as success, stores the policy and interval unless they are -1, and
		// always overwrites the max silent period.
		int code = response.getCode();
		if (code != 0) {
			switch (code) {
			case -1:
				Logger.warn("AppDataAgentController",
						"Invalid AppKey. Message:" + response.getMessage());
				break;
			case 128:
				Logger.info("AppDataAgentController",
						"Send message successfully. Message:" + response.getMessage());
				break;
			case 137:
				Logger.warn("AppDataAgentController",
						"Illegal parameter. Message:" + response.getMessage());
				break;
			case 138:
				Logger.error("AppDataAgentController",
						"Server overload. Message:" + response.getMessage());
				break;
			case 188:
			case 189:
				break;
			default:
				Logger.warn("AppDataAgentController",
						"Server returned an error, code:" + code + ", message:"
								+ response.getMessage());
				break;
			}
			if (response.getUploadPolicy() != -1) {
				ConfigUtil.setUploadPolicy(context, response.getUploadPolicy());
			}
			if (response.getUploadInterval() != -1) {
				ConfigUtil.setRequestInterval(context, response.getUploadInterval());
			}
			ConfigUtil.setMaxSilentPeriod(context, response.getMaxSilentPeriod());
		}
		// Stored for every response; UploadCheckTask measures the silent period on slow mobile
		// networks from this time.
		ConfigUtil.setLastSendTime(context);
	}

}
