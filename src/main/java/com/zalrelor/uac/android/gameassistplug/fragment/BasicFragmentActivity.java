/*
 * Activity base for the game assistant. Subclasses call onCreateNoTitle instead of super.onCreate,
 * and fragments get a main-thread WsApi and the shared SMSHelper from it.
 */
package com.zalrelor.uac.android.gameassistplug.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.ws.SMSHelper;
import com.zalrelor.uac.android.common.ws.WsApi;

/**
 * 游戏助手中承载 Fragment 的 Activity 基类：无标题栏，布局由 CustomResourceMgmt 加载。
 */
public class BasicFragmentActivity extends FragmentActivity {

	protected View mRootView;

	/**
	 * 代替 super.onCreate 调用：去掉标题栏并加载布局到 mRootView
	 */
	protected void onCreateNoTitle(Bundle savedInstanceState, String layout) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this call must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 游戏助手页面可能在 Zalrelor 初始化之前打开
		ContextUtils.setContext(this);
		// Orientation is read once, here. The layout chosen for it stays until the activity is
		// created again.
		boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mRootView = CustomResourceMgmt.get(getApplicationContext()).getLayout(layout, isLand);
		setContentView(mRootView);
	}

	/**
	 * 回调投递到主线程，Fragment 可在回调中直接操作控件
	 */
	public WsApi getWsApi() {
		// Builds a new WsApi around a new main-looper Handler on each call. The null provider is
		// not read by WsApi.get.
		return WsApi.get(getApplicationContext(), new Handler(Looper.getMainLooper()), null);
	}

	public SMSHelper getSMSAgent() {
		return SMSHelper.get(getApplicationContext());
	}
}
