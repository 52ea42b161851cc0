/*
 * Schedules one delayed task on a UI Handler that shows the brand window through
 * BrandWindowShowTask once IDLE_TIME passes. Callers can restart or cancel the task. The same
 * Runnable instance is posted every time, which is what lets removeCallbacks find it.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.os.Handler;

import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 悬浮球空闲计时：计时期间无操作，则在主线程执行 BrandWindowShowTask 显示品牌画面。
 * 取消可重复调用；取消后可再次计时。
 */
public class GamePlugIdleTimeService {

	private static final String TAG = "GamePlugIdleTimeService";

	/** 空闲时长，单位：毫秒 */
	static final long IDLE_TIME = 10 * 1000;

	private GameAssistWindowManager mGameAssistWindowManager;

	private Handler mUiHandler;

	private final Runnable mShowBrandRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.d(TAG, "idle time over, show brand window");
			new BrandWindowShowTask().showBrandWindow(mGameAssistWindowManager);
		}
	};

	public GamePlugIdleTimeService(GameAssistWindowManager gameAssistWindowManager) {
		mGameAssistWindowManager = gameAssistWindowManager;
	}

	/**
	 * 开始计时（已在计时则重新计时）
	 */
	public void executeIdleTimeService(Handler uiHandler) {
		// Cancels on the previously stored handler before switching, so a show still pending on an
		// older handler is removed too.
		cancelIdleTimeService();
		mUiHandler = uiHandler;
		mUiHandler.postDelayed(mShowBrandRunnable, IDLE_TIME);
	}

	/**
	 * 取消计时
	 */
	public void cancelIdleTimeService() {
		if (mUiHandler != null) {
			mUiHandler.removeCallbacks(mShowBrandRunnable);
		}
	}
}
