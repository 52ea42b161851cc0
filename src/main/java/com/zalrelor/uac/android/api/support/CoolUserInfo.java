/*
 * Reads and changes a user's profile on the passport hosts. Every call that sends a request ends
 * in doPostHttp, which checks that openId, accessToken and appId are present and writes eventId
 * and access_token into the caller's bundle. It then hands Executor a task that sends the whole
 * bundle as a JSON POST body and reports to the listener. Before reaching doPostHttp,
 * changeUserInfo picks the target path from the bundle's changetype. The caller's bundle is
 * changed in place, so reusing it carries the added keys into the next call.
 */
package com.zalrelor.uac.android.api.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.api.ResultFuture;
import com.zalrelor.uac.android.common.http.HTTPAgent;
import com.zalrelor.uac.android.common.http.Host;
import com.zalrelor.uac.android.common.http.PostAgent;
import com.zalrelor.uac.android.common.http.ProtocolBuilder;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.DESEncoder;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class CoolUserInfo extends ProtocolBuilder implements UserInfo {
	
	private static final String TAG = "CoolUserInfo";
	
	public CoolUserInfo(Context context){
		super(context);
	}

	@Override
	public ResultFuture<Bundle> getBasicUserInfoSync(Bundle bundle,
			Handler handler, OnResultListener resultListener) {
		return null;
	}
	@Override
	public int getBasicUserInfo(Bundle bundle, OnUserInfoListener listener) {
		return doPostHttp(UserParams.API_GETBASICUSERINFO, bundle, listener);
	}
	@Override
	public int getDetailUserInfo(Bundle bundle, OnUserInfoListener listener) {
		return doPostHttp(UserParams.API_GETDETAILUSERINFO, bundle, listener);
	}
	
	@Override
	public int getUserPhoto(Bundle bundle, OnUserInfoListener listener) {
		return 4011;
	}
	@Override
	public int changeUserInfo(Bundle bundle, OnUserInfoListener listener) {
		String openId = KVUtils.get(bundle, "openId");
    	String accessToken = KVUtils.get(bundle, "accessToken");
    	String appId = KVUtils.get(bundle, "appId");
    	String changeType = KVUtils.get(bundle, "changetype");
    	// On a rejected argument set the listener hears onError(4017) on the calling thread before
    	// the method returns 4017, so no request is queued.
    	boolean hasEmptyArg = TextUtils.isEmpty(openId, accessToken, appId, changeType);
    	if (hasEmptyArg) {
			LogUtil.e(TAG, "changeUserInfo failed(Throwable) illegal argument");
			if (null != listener) {
				listener.onError(new ErrInfo(4017));
			}
			return 4017;
    	}
    	// doPostHttp generates its own eventId and writes it under the same key before sending, so
    	// this value serves the log line below.
    	String eventId = createEventId(appId, openId);
    	KVUtils.put(bundle, "eventId", eventId);
    	String prefix = "[changeUserInfo]" + "[eventId:" + eventId + "][openId:" + openId + "][accessToken:***][appId:" + appId + "][changeType:" + changeType + "]";
    	LogUtil.e(TAG, prefix + "do change user info");
    	// changetype values match the field-name constants: nickname and headimage go to their own
    	// paths, basic goes to the general change path, and anything else is rejected with 4017.
    	if(TextUtils.equals(changeType, UserParams.KEY_NICKNAME)){
    		doChangeNickName(bundle, listener);
    	}else if(TextUtils.equals(changeType, UserParams.KEY_AVATAR_URL)){
    		doChangeHeadImage(bundle, listener);
    	}else if(TextUtils.equals(changeType, "basic")){
    		// change_key names the field and change_value its new value; for example change_key
    		// city with change_value X adds city=X, and since the whole bundle is serialized, the
    		// body also still holds change_key and change_value themselves.
    		String changekey = KVUtils.get(bundle, "change_key");
    		String changevalue = KVUtils.get(bundle, "change_value");
    		KVUtils.put(bundle, changekey, changevalue);
    		doChangeBasicInfo(bundle, listener);
    		
    	}else{
    		LogUtil.w(TAG, prefix + " Change BasicInfo failed( illegal argument)");
    		if (null != listener) {
    			listener.onError(new ErrInfo(4017));
    		}
			return 4017;
    	}
		// 0 here only means a request path was chosen; the outcome reaches the caller through the
		// listener.
		return 0;
	}
	
	private int doChangeBasicInfo(Bundle bundle, OnUserInfoListener listener){
		return doPostHttp(UserParams.API_CHNAGEUSERINFO, bundle, listener);
	}
	
	private int doChangeHeadImage(Bundle bundle, OnUserInfoListener listener){
		return doPostHttp(UserParams.API_CHNAGEHEADIMAGE, bundle, listener);
	}
	
	private int doChangeNickName(Bundle bundle, OnUserInfoListener listener){
		return doPostHttp(UserParams.API_CHNAGENICKNAME, bundle, listener);
	}
	
	@Override
	public int getBindDevice(Bundle bundle, OnGetBindListener listener) {
		return 4011;
	}
	
	@Override
	public int doPostHttp(final String method, final Bundle bundle,
			final OnUserInfoListener listener) {
		String openId = KVUtils.get(bundle, "openId");
    	String accessToken = KVUtils.get(bundle, "accessToken");
    	String appId = KVUtils.get(bundle, "appId");
    	
    	boolean hasEmptyArg = TextUtils.isEmpty(openId, accessToken, appId);
    	if (hasEmptyArg) {
    		LogUtil.e(TAG,method + "failed(Throwable) illegal argument");
    		if (null != listener) {
    			listener.onError(new ErrInfo(4017));
    		}
			return 4017;
    	}
    	
    	// The event id and a snake_case copy of the token are added to the caller's bundle, so the
    	// request body carries both accessToken and access_token.
    	String eventId = createEventId(appId, openId);
    	KVUtils.put(bundle, "eventId", eventId);
    	KVUtils.put(bundle, "access_token", accessToken);
    	final String prefix = "["+method+"]" + "[eventId:" + eventId + "][openId:" + openId + "][accessToken:***][appId:" + appId + "] ";
    	
    	Executor.execute(new Executor.RunNoThrowable(prefix){
    		
        	@Override
        	public void rundo() {
        		long nt = System.currentTimeMillis();
        		long dt = 0;
        		// Starting at 1 means an exception before the reply is read ends in onError(new
        		// ErrInfo(1)); only a reply the agent marks ok reaches onResult.
        		int rcode = 1;
        		Bundle resultBundle = null;
                try {
                	LogUtil.d(TAG, prefix + "do post start ...");
                    HTTPAgent agent = buildDoPostHttp(method, bundle);
                    agent.execute();
                    dt = System.currentTimeMillis()-nt;
                    if(agent.ok()) {
                    	resultBundle = agent.getBundle();
                        rcode = 0;
                        // The response bundle is handed to the listener with rcode 0 added, so
                        // listeners read the code from the same bundle as the data.
                        KVUtils.put(resultBundle, "rcode", rcode);
                        LogUtil.i(TAG, prefix + "[millis:" + dt + "]  info ok(" + resultBundle + ")"+"do post end...");
                    }else{
                    	rcode = agent.getRcode();
                        LogUtil.e(TAG, prefix + "[millis:" + dt + "]  info failed(" + rcode + ")"+"do post end...");
                    }
                    
                } catch(Exception e) {
                	dt = System.currentTimeMillis()-nt;
                    LogUtil.e(TAG, prefix + "[millis:" + dt + "]  failed(Exception)", e);
                } finally {
                	if(null != listener) {
        				if(0 == rcode) {
        					listener.onResult(resultBundle);
        				} else {
        					listener.onError(new ErrInfo(rcode));
        				}
        			}
                }
        	}
    	
    	});
		return 0;
	}	
	
	@Override
	public int doThirdPostHttp(String method, Bundle bundle,
			OnUserInfoListener listener) {
		return 4011;
	}
	
	/**
	 * Serializes the whole bundle, including eventId, the credentials and any change keys; if
	 * serialization throws, reqb stays empty and the POST is still built with an empty body.
	 */
	private HTTPAgent buildDoPostHttp(String method, Bundle bundle) {
		Uri.Builder ub = getBuilder(method);
		String reqb = "";
        try {
        	// The bundle is sent as given: keys and values keep their case, the token included.
        	reqb = KVUtils.bundle2JSON(bundle);
		} catch (JSONException e) {
			LogUtil.e(TAG,"buildDoGetHttp [method : "+method+"]"+"[input"+bundle+"] JSONException ",e);
		} catch (Throwable e) {
			LogUtil.e(TAG,"buildDoGetHttp [method : "+method+"]"+"[input"+bundle+"] Throwable ",e);
		}
		return new PostAgent(ub.build(), Host.Passport.getHosts(),reqb);
	}
	
	private String createEventId(String appId, String uid) {
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String systemTime = df.format(new Date());
		long timemillis = System.currentTimeMillis();
		// The device id defaults to the millisecond clock as text and is replaced by
		// SystemUtils.getDeviceId only when ContextUtils supplies a context.
		String deviceId = System.currentTimeMillis()+"";
		Context context = ContextUtils.getContext();
    	if(context != null){
    		deviceId = SystemUtils.getDeviceId(context);
    	}
		String prefix = "[3.1.6][createEventId]" + "[appId:" + appId + "][uid:" + uid + "]" + "[deviceId:" + deviceId + "][systemTime:" + systemTime + "]";
		LogUtil.d(TAG, prefix + "do createEventId");
		// The formatted systemTime appears only in the log prefix; the plain text passed to
		// DESEncoder embeds the raw millisecond value instead.
		String plain = "appId : " + appId + "][uid:"+uid+"deviceId : " + deviceId +"systemTime :" +timemillis;
		// falls back to the timestamp when encryption fails
		String eventId = timemillis + "";
		try {
			// The same millisecond value goes into plain and, as text, is the second argument to
			// encB64; on success its result replaces the timestamp fallback.
			eventId = DESEncoder.encB64(plain, timemillis+"");
		} catch (Exception e) {
			LogUtil.e(TAG, prefix + "[createEventId failed(Throwable)", e);
		}
		return eventId;
	}
}
