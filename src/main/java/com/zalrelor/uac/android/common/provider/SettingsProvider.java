/*
 * A single Provider that keeps one login record as a JSON string in settings through
 * SettingsUtils. Writes go to both KEY_LOGIN and a second key spelled "persit.zalrelor.login".
 * Reads prefer KEY_LOGIN and fall back to the second key. The stored pwd is encoded by DESEncoder
 * with the user name, so user and pwd must stay paired. putRTKT() and updatePwd() write nothing
 * and return true.
 */
package com.zalrelor.uac.android.common.provider;

import android.content.Context;

import com.zalrelor.uac.android.common.util.DESEncoder;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SettingsUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProvider extends BasicProvider {
	private static final String TAG = "SettingsProvider";
	
	private SettingsProvider(Context context) {
		this.context = context;
	}
	
	private Context context = null;
	/**
	 * Built from the application context, so the static instance does not hold on to the caller's
	 * Activity or Service.
	 */
	private static Provider provider = null;

	/**
	 * synchronized ensures only one instance is created when several threads call this first.
	 * Later calls ignore their context and return the first instance.
	 */
	public synchronized static Provider get(Context context) {
		if(null == provider) {
			Context appctx = context.getApplicationContext();
			provider = new SettingsProvider(appctx); 
		}
		
		return provider;
	}
	
	/**
	 * Returns null when nothing is stored or decoding fails. A returned entity always has the
	 * fixed loginsource, with inputaccount equal to user.
	 */
	@Override
	public RTKTEntity getRTKT() {
		RTKTEntity entity = null;
		try {
			String json = getLoginString();
			entity = fromJson(json);
			LogUtil.i(TAG, "get rtkt (" + entity + ")");
		}catch(Throwable e) {
			LogUtil.e(TAG, "get rtkt failed(Throwable)", e);
		}
		
		return entity;
	}

	@Override
	public boolean putRTKT(RTKTEntity rtktentity) {
		LogUtil.w(TAG, "[method:clearRTKT] unsupported, nothing to do");
		return true;
	}

	@Override
	public boolean clearRTKT() {
		// Writes an empty string to both keys; returns true even when the write fails.
		try {

			putLoginString("");
			LogUtil.i(TAG, "clear rtkt ok");
		}catch(Throwable e) {
			LogUtil.e(TAG, "clear rtkt failed(Throwable)", e);
		}
		return true;
	}

	@Override
	public boolean updatePwd(String user, String pwd) {
		LogUtil.w(TAG, "[method:updatePwd] unsupported, nothing to do");
		return true;
	}

	/**
	 * With no stored record, fromJson() returns null and setUser() throws, which is caught, so the
	 * result is false. oldUser is only logged, not compared. Because toJson() encodes pwd with the
	 * new user, later reads decode it with that same name.
	 */
	@Override
	public boolean updateUser(String oldUser, String newUser) {
		boolean isok = false;
		try {
			String json = getLoginString();
			RTKTEntity rtkt = fromJson(json);
			rtkt.setUser(newUser);
			isok = putLoginString(toJson(rtkt));
			if(isok) {
				LogUtil.i(TAG, "[oldUser:" + oldUser + "][newUser:" + newUser + "] update user ok");
			}else {
				LogUtil.e(TAG, "[oldUser:" + oldUser + "][newUser:" + newUser + "] update user failed");
			}
		}catch(Throwable e) {
			LogUtil.e(TAG, "[oldUser:" + oldUser + "][newUser:" + newUser + "] update user failed(Throwable)", e);
		}
		
		return isok;
	}

	private static final String KEY_LOGIN = "persist.zalrelor.login";
	
	private static final String COLUMN_UID = "uid";
	private static final String COLUMN_USER = "user";
	private static final String COLUMN_PWD = "pwd";
	private static final String COLUMN_RTKT = "rtkt";
	
	
	/**
	 * The result reflects only the KEY_LOGIN write; the second key's result is ignored.
	 */
	private boolean putLoginString(String json) {
		boolean isok = false;
		isok = SettingsUtils.putString(context, KEY_LOGIN, json);
		SettingsUtils.putString(context, "persit.zalrelor.login", json);
		return isok;
	}
	
	/**
	 * Example: KEY_LOGIN empty and the second key holding a record returns that record; both empty
	 * returns "".
	 */
	private String getLoginString() {
		String json = SettingsUtils.getString(context, KEY_LOGIN, "");
		String fallbackJson = SettingsUtils.getString(context, "persit.zalrelor.login", "");
		if(TextUtils.isEmpty(json)){
			return fallbackJson;
		}
		return json;
	}
	
	/**
	 * Only four columns are saved, so loginsource and inputaccount are lost and fromJson()
	 * rebuilds them.
	 */
	private String toJson(RTKTEntity rtkt) {
		if(null == rtkt) {
			LogUtil.e(TAG, "to json failed(illegal paramter)");
			return null;
		}
		
	    String user = rtkt.getUser();
		
		try {
			JSONObject jo = new JSONObject();
			KVUtils.put(jo, COLUMN_USER, user);
			// The user name is passed as the encoding key, so decoding at read time needs the same
			// stored user.
			KVUtils.put(jo, COLUMN_PWD, DESEncoder.encB64(rtkt.getPwd(), user));
			KVUtils.put(jo, COLUMN_UID, rtkt.getUID());
			KVUtils.put(jo, COLUMN_RTKT, rtkt.getRTKT());
			
			return jo.toString();
		}catch(JSONException e) {
			LogUtil.e(TAG, "[user: " + user + "] to json failed(JSONException)", e);
		}catch(Throwable e) {
			LogUtil.e(TAG, "[user: " + user + "] to json failed(Throwable)", e);
		}
		
		return null;
	}
	
	private RTKTEntity fromJson(String json) {
		try {
			if(TextUtils.isEmpty(json)) {
				return null;
			}
			JSONObject jo = new JSONObject(json);
			String user = KVUtils.get(jo, COLUMN_USER);
			String pwd = KVUtils.get(jo, COLUMN_PWD);
			// Decodes with the user read from the same record, matching how toJson() encoded it.
			pwd = DESEncoder.decB64(pwd, user);
			String uid = KVUtils.get(jo, COLUMN_UID);
			String rtkt = KVUtils.get(jo, COLUMN_RTKT);
			return new RTKTEntity(user, pwd, uid, rtkt,"coolpad",user);
		}catch(JSONException e) {
			LogUtil.e(TAG, "from json failed(JSONException)", e);
		}catch(Throwable e) {
			LogUtil.e(TAG, "from json failed(Throwable)", e);
		}
		
		return null;
	}
	
}
