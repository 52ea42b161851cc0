/*
 * Handles a logout broadcast by reading the app id saved under "appid" in the private
 * "loginappinfo" preferences and fetching that app's ticket from the local provider. Only when the
 * ticket passes TKTEntity.valid and the intent action is "com.zalrelor.uac.LOGOUT" does it get a
 * Zalrelor client for that app id and call logout. Any exception from the client is caught and
 * only logged.
 */
package com.zalrelor.uac.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 接收第三方应用的注销广播的类
 * 
 */
public class LoginStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "LoginStatusReceiver";
	
	/**
	 * These fields are reassigned on every onReceive call, so no value is carried from one
	 * broadcast to the next.
	 */
	private Zalrelor mZalrelor = null;
	private Provider provider;
	private String appId;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "Received the logout broadcast");
		
		provider = LocalComplexProvider.get(context);
		SharedPreferences share = context.getSharedPreferences("loginappinfo", Context.MODE_PRIVATE);
		appId = share.getString("appid", "");
		TKTEntity entity = provider.getTKT(appId);
		//获取tkt信息，判断第三方应用是否已退出
		if (TKTEntity.valid(entity)) {
			//接收到第三方应用的注销广播，进行注销操作
			if ("com.zalrelor.uac.LOGOUT".equals(intent.getAction())) {
				// Catching here keeps a failed logout from escaping onReceive, where an uncaught
				// exception would end the app's process.
				try {				
					mZalrelor = Zalrelor.get(context, appId);
					mZalrelor.logout(context);
				} catch (Exception e) {
					LogUtil.d(TAG, "Logout third app fail reason:" + e.toString());
				}
			}
		} else {
			LogUtil.d(TAG, "The third app has logout");
		}
	}
}
