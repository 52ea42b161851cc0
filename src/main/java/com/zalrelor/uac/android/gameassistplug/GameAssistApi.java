/*
 * Runs the game assistant's floating ball for a host activity and the message polling service that
 * goes with it. The constructor reads the "showwin" preference. When it is true, the constructor
 * builds a GameAssistWindowManager, adds the small window, starts a 2-second RefreshTask on a
 * Timer and shows a toast. It starts polling only if a "uid" is also stored. onPause tears down
 * the timer, task, windows and polling, and onResume rebuilds whichever are missing, so the host
 * must call both from its own lifecycle. The PreferenceUtil singleton is shared state: the
 * constructor, onResume, RefreshTask and the transparency and location methods all read or write
 * it.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgService;
import com.zalrelor.uac.android.gameassistplug.message.PollingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类描述：SDK初始化
 */
public class GameAssistApi {
    public final String TAG = "GameAssistApi";
    /**结果为true，表示显示*/
    private boolean isShowAssist = true;
    /**以固定间隔执行，单位：毫秒*/
    private final long PERIOD = 2000;
    /**
     * With zero delay, the first refresh check runs as soon as the task is scheduled.
     */
    private final long DELAY = 0;
    private Timer timer;
    private RefreshTask mRefreshTask;
    /**小球及品牌画面显示管理器*/
    private GameAssistWindowManager mGameAssistWindowManager;
    private GameAssistConfig mGameAssistConfig;
    /**
     * The list is static, so every instance and the static notifier share it;
     * addOnSwitchingAccountListen replaces its contents rather than appending.
     */
    public static List<SwitchingAccount> mSwitchingAccountList = new ArrayList<SwitchingAccount>();
    /**handler*/
    private Handler handler;
    private String appId;
    private TKTResolver resolver;
    private Activity mActivity;
    
    public interface SwitchingAccount {
        public void onSwitchingAccounts();
    }
    
    /**
     * 
     * 功能描述：添加切换账号监听
     * @param listen
     */
    public void addOnSwitchingAccountListen(SwitchingAccount listen) {
    	// Clearing first means at most one listener is held, and each call replaces whatever was
    	// registered before.
    	mSwitchingAccountList.clear();//清除所有SwitchingAccount
        if (!mSwitchingAccountList.contains(listen)) {
        	mSwitchingAccountList.add(listen);
        }
    }
    
    /**
     * 功能描述：通知所有切换账号监听
     */
    public static void noticeSwitchAccountListen() {
        // Callbacks run on the calling thread, and because of the clearing above there is at most
        // one.
        for (SwitchingAccount sa: mSwitchingAccountList) {
            sa.onSwitchingAccounts();
        }
    }
    
    /**
     * SDK初始化
     * @param context 游戏的activity
     * @param resolver TKTResolver实例
     * @param app_id 应用的id
     * @param config 游戏助手配置
     */
    public GameAssistApi(Activity context, TKTResolver resolver, String app_id, GameAssistConfig config) {
    	LogUtil.i(TAG, " start...");
    	this.mActivity = context;
    	this.appId = app_id;
    	this.resolver = resolver;
    	this.mGameAssistConfig = config;
    	// The handler is bound to the main looper so RefreshTask, which runs on the Timer's
    	// background thread, can post window changes to the UI thread.
    	handler = new Handler(Looper.getMainLooper() );
    	// The preference store must be initialised before any getBoolean or getInt call below or
    	// in RefreshTask reads it.
    	PreferenceUtil.getInstance().init(context);
    	isShowAssist = PreferenceUtil.getInstance().getBoolean("showwin", true);
        LogUtil.i(TAG, " isShowAssist : " + isShowAssist);
    	 // All four fields are null on a fresh instance, so here only the stored "showwin" flag
    	 // (default true) decides whether the ball appears.
    	 if (isShowAssist && timer == null && mGameAssistWindowManager == null
                 && mRefreshTask == null) {

             timer = new Timer();
             mGameAssistWindowManager = new GameAssistWindowManager(context, resolver, app_id, config);
         	mGameAssistWindowManager.createSmallWindow(app_id);
             mRefreshTask = new RefreshTask();
             // The task repeats every PERIOD (2000 ms) starting immediately and keeps running
             // until onPause cancels the timer.
             timer.scheduleAtFixedRate(mRefreshTask, DELAY, PERIOD);
             showPromopt(context, L10NString.getString("zalrelor_game_hide_floatball_prompt"));
        }
    	PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
        preferenceUtil.init(mActivity);
        String uId = preferenceUtil.getString("uid", null);
        
        // A missing or empty "uid" ends the constructor here, so polling is not started even
        // though the ball may be shown; onResume later starts polling without this check.
        if(TextUtils.isEmpty(uId)) {
        	LogUtil.e(TAG, "[getAssitConfig] error :uId is null");
        	return;
        }

        
        if(isShowAssist) {
        	startPollingService();
        }

    }
    /**
     * activity 生命周期对应 onPause 时调用
     */
    public void onPause() {
    	LogUtil.i(TAG, " onPause...");
    	
        // A cancelled Timer cannot be reused, so the reference is dropped and onResume builds a
        // new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A cancelled TimerTask cannot be scheduled again, so the reference is cleared for
        // onResume to create a fresh task.
        if (mRefreshTask != null) {
            mRefreshTask.cancel();
            mRefreshTask = null;
        }
        // Removing both windows and discarding the manager means onResume builds a new manager
        // from the saved constructor arguments.
        if (mGameAssistWindowManager != null) {
            mGameAssistWindowManager.removeSmallWindow();
            mGameAssistWindowManager.removeBrandWindow();
            mGameAssistWindowManager = null;
        }
        
        stopPollingService();
        
        System.gc();
    }

    /**
     * activity 生命周期对应 onResume 时调用
     */
    public void onResume() {
    	LogUtil.i(TAG, " onResume...");
    	// The flag is reread so a change made while paused takes effect here; when it is false,
    	// nothing is recreated and polling stays stopped.
    	isShowAssist = PreferenceUtil.getInstance().getBoolean("showwin", true);   
        if (isShowAssist) {
            if (mRefreshTask == null) {
                mRefreshTask = new RefreshTask();
            }
            // The task is scheduled only when a new timer is made; onPause clears both, so they
            // are normally recreated as a pair.
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(mRefreshTask, DELAY, PERIOD);
            }
            if (mGameAssistWindowManager == null) {
                mGameAssistWindowManager = new GameAssistWindowManager(mActivity, resolver, appId, mGameAssistConfig);
            }
            // This check avoids adding a second small window when the manager already shows one.
            if (!mGameAssistWindowManager.isWindowShowing()) {
                mGameAssistWindowManager.createSmallWindow(appId);
            }
            startPollingService();
        }
    }
    

	/**
     * activity 生命周期对应 configurationChanged 时调用
     */
    public void onConfigurationChanged() {
        // Does nothing while paused, because onPause leaves the manager null.
        if (mGameAssistWindowManager != null) {
            mGameAssistWindowManager.updatePositionAfterConfigChanged();
        }
    }
    
    /**
     * 定时检查：不显示助手时移除仍在显示的小球
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Reads the live preference on each tick, so turning "showwin" off hides the ball
            // within about one PERIOD without pausing the activity; this task never adds the ball
            // back.
            if (mGameAssistWindowManager != null && !getIsShowAssist()
                    && mGameAssistWindowManager.isWindowShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because onPause may clear the manager
                        // between the post and the run.
                        if (mGameAssistWindowManager != null) {
                            mGameAssistWindowManager.removeSmallWindow();
                        }
                    }
                });
            } 
        }
    }

    /**
     * 功能描述：显示提示
     * @param context 上下文
     * @param mess 显示的字符串
     */
    private void showPromopt(Context context, String mess) {
        ToastHelper.getInstance().shortToast(context, mess);
    }
    
    /**
     * 功能描述：获取显示隐藏状态（读取当前设置，计时运行中关闭也能生效）
     * @return isShowAssist
     */
    private boolean getIsShowAssist() {
        return PreferenceUtil.getInstance().getBoolean("showwin", true);
    }
    
    /**
     * 功能描述：获取显示的透明度，范围值为0.0-1.0
     * @return double 透明度
     */
	public double getTransparency() {
		// Stored as an int from 0 to 255 with a default of 255, which reads back as 1.0; for
		// example, a stored 51 returns 0.2.
		int transparency = PreferenceUtil.getInstance().getInt("SMALL_FLOAT_TRANSPARENCY", 255);
		return (double)transparency/255.0;
	}
	
	/**
	 * 功能描述：设置显示的透明度
	 * @param transparency 透明度，范围值为0.0-1.0
	 */
	public void setTransparency(double transparency) {
		// Clamps to 0.0–1.0 before scaling and truncates: 0.5 becomes (int)127.5 = 127, which
		// getTransparency returns as about 0.498, and -0.3 is stored as 0.
		transparency = (transparency < 0.0) ? 0.0 : transparency;
		transparency = (transparency > 1.0) ? 1.0 : transparency;
		int int_transparency = (int)(transparency*255);
		PreferenceUtil.getInstance().putInt("SMALL_FLOAT_TRANSPARENCY", int_transparency);
	}
	
	/**
	 * 功能描述：设置悬浮球位置
	 * @param x，y
	 */
    public void setFloatWindowLocation(int x, int y) {
    	    // Only saves the coordinates; a ball already on screen is not moved here.
    	    PreferenceUtil.getInstance().putInt("LAST_LOCATION_X", x);
    	    PreferenceUtil.getInstance().putInt("LAST_LOCATION_Y", y);
    }

    private void startPollingService() {
        Intent mIntent = new Intent(mActivity,AssistMsgService.class);
        // The app id travels to AssistMsgService as the "appId" extra; the 180 is passed to
        // PollingUtils unchanged.
        mIntent.putExtra("appId", appId);
        PollingUtils.startPollingService(mActivity, 180, mIntent);
        
    }
    
    private void stopPollingService () {
    	
        // This intent differs from the one in startPollingService only in lacking the "appId"
        // extra.
        Intent mIntent = new Intent(mActivity,AssistMsgService.class);
        PollingUtils.stopPollingService(mActivity, mIntent);
    }
}
