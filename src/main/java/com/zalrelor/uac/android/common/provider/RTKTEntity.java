/*
 * Holds one login record (user, pwd, uid, rtkt, loginsource, inputaccount) and converts it to and
 * from JSON. parse() needs the four keys user, pwd, uid and rtkt, and fills in defaults for the
 * other two. valid() checks that uid, rtkt and user are non-empty. toString() writes only
 * non-empty fields and masks pwd, so it can go into logs.
 */
package com.zalrelor.uac.android.common.provider;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RTKTEntity {
	private static final String TAG = "RTKTEntity";

	private String user = null;
	private String pwd = null;
	private String uid = null;
	private String rtkt = null;
	private String loginsource = null;
	private String inputaccount = null;
	/**
	 * Stores each argument as given, with no null or empty checks.
	 */
	public RTKTEntity(String user, String pwd, String uid, String rtkt,
			String loginsource , String inputaccount) {
		this.user = user;
		this.pwd = pwd;
		this.uid = uid;
		this.rtkt = rtkt;
		this.loginsource = loginsource;
		this.inputaccount = inputaccount;
	}
	
	/**
	 * Leaves loginsource and inputaccount null, so toString() leaves them out and the getters
	 * return null.
	 */
	public RTKTEntity(String user, String pwd, String uid, String rtkt) {
		this.user = user;
		this.pwd = pwd;
		this.uid = uid;
		this.rtkt = rtkt;
	}
	

	/**
	 * Returns null for empty text. getString() throws when any of user, pwd, uid or rtkt is
	 * missing, and that is caught below, so a record without one of them also gives null. For
	 * example, {"user":"a","pwd":"p","uid":"1","rtkt":"t"} gives inputaccount "a" and the fixed
	 * default loginsource.
	 */
	public static RTKTEntity parse(String json) {
		try {
			if(TextUtils.isEmpty(json)) {
				return null;
			}
			JSONObject jo = new JSONObject(json);
			String user = jo.getString("user");
			String pwd = jo.getString("pwd");
			String uid = jo.getString("uid");
			String rtkt = jo.getString("rtkt");
			String loginsource = "";
			if(jo.has("loginsource")){
				loginsource = jo.getString("loginsource");
			}else {
				loginsource = "coolpad";
			}
			String inputaccount = "";
			if(jo.has("inputaccount")){
				inputaccount = jo.getString("inputaccount");
			}else {
				// With no inputaccount key, the login name falls back to user.
				inputaccount = user;
			}
			return new RTKTEntity(user, pwd, uid, rtkt,loginsource,inputaccount);
		}catch(JSONException e) {
			LogUtil.e(TAG, "parse json failed(JSONException)", e);
		}catch(Throwable e) {
			LogUtil.e(TAG, "parse json failed(Throwable)", e);
		}
		
		return null;
	}

	/**
	 * pwd is not checked, so a record with an empty password can still be valid; a null entity is
	 * invalid.
	 */
	public static boolean valid(RTKTEntity rtkt) {
		if(null != rtkt) {
			return !TextUtils.isEmpty(rtkt.getUID()) && !TextUtils.isEmpty(rtkt.getRTKT()) && !TextUtils.isEmpty(rtkt.getUser());
		}
		
		return false;
	}

	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getPwd() {
		return pwd;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public String getUID() {
		return uid;
	}
	
	public void setUID(String uid) {
		this.uid = uid;
	}
	
	public String getRTKT() {
		return rtkt;
	}
	
	public void setRTKT(String rtkt) {
		this.rtkt = rtkt;
	}
	
	public String getLoginSource() {
		return loginsource;
	}
	
	public void setLoginSource(String loginsource) {
		this.loginsource = loginsource;
	}
	
	public String getInputAccount() {
		return inputaccount;
	}
	
	public void setInputAccount(String inputaccount) {
		this.inputaccount = inputaccount;
	}
	/**
	 * Each field is put in its own try, so one failed put does not drop the others. If parse()
	 * reads this output back, it gets "..." as pwd, and it fails when any of the four required
	 * fields was empty and so left out.
	 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			if(!TextUtils.isEmpty(user)) {
				jo.put("user", user);
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put user(" + user + ") failed(JSONException)", e);
		}
		
		try {
			if(!TextUtils.isEmpty(pwd)) {
				jo.put("pwd", "...");
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put pwd failed(JSONException)", e);
		}
		
		try {
			if(!TextUtils.isEmpty(uid)) {
				jo.put("uid", uid);
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put uid(" + uid + ") failed(JSONException)", e);
		}
		
		try {
			if(!TextUtils.isEmpty(rtkt)) {
				jo.put("rtkt", rtkt);
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put rtkt(" + rtkt + ") failed(JSONException)", e);
		}
		
		try {
			if(!TextUtils.isEmpty(loginsource)) {
				jo.put("loginsource", loginsource);
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put loginsource(" + loginsource + ") failed(JSONException)", e);
		}
		
		try {
			if(!TextUtils.isEmpty(inputaccount)) {
				jo.put("inputaccount", inputaccount);
			}
		}catch(JSONException e) {
			LogUtil.e(TAG, "put inputaccount(" + inputaccount + ") failed(JSONException)", e);
		}
		
		return jo.toString();
	}
	
}
