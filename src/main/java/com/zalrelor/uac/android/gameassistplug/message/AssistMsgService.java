/*
 * Start-only service that pulls assistant messages for one app. onStart needs an appId extra,
 * reads the stored uid after initialising PreferenceUtil, and needs a network connection. It then
 * passes the server's result code and Bundles to AssistMsgHelper.handlePullMsg, which filters and
 * stores them.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.util.List;

public class AssistMsgService extends Service {
	private static final String TAG = "AssistMsgService";
	
	public AssistMsgService() {
	}

	@Override
	public void onCreate() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and runs only through start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.i(TAG, "onStart");
		if (null == intent) {
			LogUtil.e(TAG, "intent is null");
			return ;
		}
		String appId = intent.getStringExtra("appId");
		if (TextUtils.isEmpty(appId)) {
			LogUtil.e(TAG, "appId is null");
			return ;
		}
		startGetAssistMessage(appId);
	}
	
	private void startGetAssistMessage(String appId) {
		PreferenceUtil prefUtil = PreferenceUtil.getInstance();
		// init with the application context comes before the uid read; an empty or missing uid
		// stops the pull.
		prefUtil.init(getApplicationContext());
		String uId = prefUtil.getString("uid", null);
		if(TextUtils.isEmpty(uId)){
			LogUtil.e(TAG, "[startGetAssistMessage] error :uId is null");
			return ;
		}
		getAssitMessage(uId, appId);
	}

	private void getAssitMessage(final String uId, final String appId) {
		if (!SystemUtils.isConnectNet(getApplicationContext())) {
			return ; 
		}
		AssistMsgApi.get(this).getAssistMessage(uId, appId, new MsgBasicApi.OnGetAssistMsgListener() {
			
			@Override
			public void onDone(int rcode, List<Bundle> params) {
				
				// Hands over the raw rcode and list unchanged; handlePullMsg rejects codes other
				// than 0 and 1000.
				AssistMsgHelper.getInstance(getApplicationContext()).handlePullMsg(rcode, params, appId, uId);
			}
		});
	}
	
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
	}
	
}
