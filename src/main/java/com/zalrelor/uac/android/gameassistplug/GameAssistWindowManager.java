/*
 * Manages the assistant's floating overlay windows, adding and removing them through the system
 * WindowManager. It handles a small floating ball that can expand a big view, and a brand window.
 * createBrandWindow removes the small window first, and a touch on the brand window removes it and
 * creates the small one. While the "reddots" preference is true (the default), each window is
 * registered with AssistMsgHelper under its own key and unregistered on removal. Touches come back
 * through OnFloatWindowTouchEvent and cancel or restart an idle timer run by
 * GamePlugIdleTimeService with a main-looper handler. Screen size is stored in GameAssistContant
 * at construction and after configuration changes, and both windows start from the saved position.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgHelper;

import java.lang.reflect.Method;

public class GameAssistWindowManager implements OnFloatWindowTouchEvent {

    /**
     * Taken from the application context in the constructor; it adds and removes both floating
     * views.
     */
    private WindowManager mWindowManager;

    private FloatWindowSmallView mFloatWindowSmallView;
    private FloatWindowBrandView mFloatWindowBrandView;

    private LayoutParams smallWindowParams;
    private LayoutParams bigWindowParams;
    private LayoutParams mBrandWindowParams;
    
    private TKTResolver resolver;
    private Activity mActivity;
    private String appId;
    private GameAssistConfig mGameAssistConfig;
    
    private static final String FLOAT_BRAND_WINDOW = "FloatBrandWindow";
    private static final String FLOAT_SMALL_WINDOW = "FloatSmallWindow";
    
    private GamePlugIdleTimeService gamePlugIdleTimeService;
    /**
     * Main-looper handler handed to every executeIdleTimeService call.
     */
    private volatile Handler uiHanlder;
    
    private static final String TAG = "GameAssistWindowManager";
    
    public GameAssistWindowManager(Activity context, TKTResolver resolver, String appId, GameAssistConfig config) {
    	LogUtil.d(TAG, "GameAssistWindowManager");
          mActivity = context;
          this.appId = appId;
          this.resolver = resolver;
          mGameAssistConfig = config;
          mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
          Point mPoint = SDKUtils.getScreenHeightWidth(mWindowManager);
          // Stored in shared static fields that also act as the default window position when none
          // is saved.
          GameAssistContant.screenWidth = mPoint.x;
          GameAssistContant.screenHeight = mPoint.y;
          uiHanlder = new Handler(Looper.getMainLooper());
    }

    public void createSmallWindow(String appId) {
    	
    	// Only one small view exists at a time; repeated calls skip creation and just half-hide
    	// the ball and restart the timer.
    	if(mFloatWindowSmallView==null){
    		LogUtil.d(TAG, "create Small float Window start...");
              mFloatWindowSmallView = new FloatWindowSmallView(mActivity, resolver, appId, mGameAssistConfig);
              // Params are built after the view exists because setSmallWindowParams reads its
              // viewWidth and viewHeight; before that they would be 0.
              setSmallWindowParams();
          	mFloatWindowSmallView.setParams(smallWindowParams);
			mWindowManager.addView(mFloatWindowSmallView, smallWindowParams);
			mFloatWindowSmallView.setOnTouchEventSmall(this);
	        mFloatWindowSmallView.refeshSmallFloat();
	        if(PreferenceUtil.getInstance().getBoolean("reddots", true)) {
				AssistMsgHelper.getInstance(mActivity).addOnMsgRefrushListener(
						GameAssistWindowManager.FLOAT_SMALL_WINDOW, mFloatWindowSmallView);
			}
             LogUtil.d(TAG, "create Small float Window end...");
    	}
        if(mFloatWindowSmallView!=null){
        	mFloatWindowSmallView.hideHalf();
        }

          // cancelIdleTimeService nulls the service, so startIdleTimeService then creates a fresh
          // instance.
          cancelIdleTimeService();  //计时之前,先取消计时
          startIdleTimeService();
    }
    
    /**
     * A failing removeView is only logged; the view and params are still cleared so the next
     * createSmallWindow builds new ones, and the listener is unregistered even when no view
     * exists.
     */
    public void removeSmallWindow() {
          if (mFloatWindowSmallView != null) {
        	  LogUtil.i(TAG, "remove Small float Window...");
               try {
						mWindowManager.removeView(mFloatWindowSmallView);
					} catch (Exception e) {
						LogUtil.d(TAG,"removeSmallWindow Exception",e);
					}
                mFloatWindowSmallView=null;
                smallWindowParams=null;
          }
          AssistMsgHelper.getInstance(mActivity).removeOnMsgRefrushListener(
        		GameAssistWindowManager.FLOAT_SMALL_WINDOW);
    }
    
    public void createBrandWindow() {
    	// The brand window replaces the small window, so both are never added together by this
    	// method.
    	removeSmallWindow();
    	
    	if(mFloatWindowBrandView==null){
    		LogUtil.i(TAG, "create Brand float Window...");
    		mFloatWindowBrandView = new FloatWindowBrandView(mActivity, this);
    		// setBrandWindowParams reads the brand view's size, so it must run after the view is
    		// constructed.
    		setBrandWindowParams();
    		mFloatWindowBrandView.setParams(mBrandWindowParams);
    		mWindowManager.addView(mFloatWindowBrandView,mBrandWindowParams);
    		mFloatWindowBrandView.invalidate();
    		if(PreferenceUtil.getInstance().getBoolean("reddots", true)) {
    			AssistMsgHelper.getInstance(mActivity).addOnMsgRefrushListener(
    					GameAssistWindowManager.FLOAT_BRAND_WINDOW, mFloatWindowBrandView);
    		}
            LogUtil.d(TAG, "create Brand float Window end...");
    	}
    }
    
    /**
     * Returns 0 unless a bar is detected and the system "navigation_bar_height" dimension resolves
     * to a positive resource id.
     */
    public int getNavigationBarHeight() {
    	int result = 0;
    	int resourceId = 0;
        if(isNavigationBarShow()) {
        	resourceId = mActivity.getResources().getIdentifier("navigation_bar_height","dimen","android");
        	if (resourceId > 0) {
        		result = mActivity.getResources().getDimensionPixelSize(resourceId);
        	}
        }
        return result;
    }
    
    public boolean isNavigationBarShow() {
    	// On API 17 and later, compares real and usable display heights; for example real 1920
    	// against usable 1794 means a bar is shown, while a bar on a side edge changes only the
    	// width and yields false.
    	if (Build.VERSION.SDK_INT >= 17) {
    		Display display = mActivity.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);

            return  realSize.y !=size.y;
        } else {
            // Before API 17 a bar is assumed only when the device has neither a permanent menu key
            // nor a hardware back key.
            boolean menu = ViewConfiguration.get(mActivity).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if(menu || back) {
                return false;
            }else {
                return true;
            }
        }
    }
    
    /**
     * Reads the "qemu.hw.mainkeys" system property through reflection on API 19 and later; any
     * failure yields null.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }
    
    private void setSmallWindowParams() {
    	// Built once and reused until removeSmallWindow nulls them.
    	if(smallWindowParams==null){
			smallWindowParams = new LayoutParams();
			// API 26 and later need TYPE_APPLICATION_OVERLAY; earlier levels use
			// TYPE_SYSTEM_ALERT.
			if (Build.VERSION.SDK_INT >= 26) {
				smallWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				smallWindowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			}
			smallWindowParams.format = PixelFormat.RGBA_8888;
			// Not focusable keeps key input with the app underneath, not touch-modal lets outside
			// touches reach windows behind, and watch-outside delivers ACTION_OUTSIDE events to
			// the ball.
			smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
					| LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			smallWindowParams.gravity = Gravity.LEFT	| Gravity.TOP;
			smallWindowParams.width = (mFloatWindowSmallView == null) ? 0 : mFloatWindowSmallView.viewWidth;
			smallWindowParams.height = (mFloatWindowSmallView == null) ? 0 : mFloatWindowSmallView.viewHeight;
			// With nothing saved on a 1080x1920 screen the ball starts at (1080, 960): the right
			// edge, halfway down.
			smallWindowParams.x = PreferenceUtil.getInstance().getInt("LAST_LOCATION_X", GameAssistContant.screenWidth);
			smallWindowParams.y = PreferenceUtil.getInstance().getInt("LAST_LOCATION_Y", GameAssistContant.screenHeight/2);
			// Maps a saved 0–255 transparency to 0–1 alpha; for example 128 gives about 0.50 and
			// the default 255 gives 1.0.
			smallWindowParams.alpha = PreferenceUtil.getInstance().getInt("SMALL_FLOAT_TRANSPARENCY", 255) / 255f;
		}
    }
    
    private void setBrandWindowParams() {
		if(mBrandWindowParams==null){
			mBrandWindowParams = new LayoutParams();
			if (Build.VERSION.SDK_INT >= 26) {
				mBrandWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				mBrandWindowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			}
			
			mBrandWindowParams.format = PixelFormat.RGBA_8888;
			// Unlike the small window, the brand window does not watch outside touches and keeps
			// default alpha.
			mBrandWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE|LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mBrandWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
			mBrandWindowParams.width = mFloatWindowBrandView.viewWidth;
			mBrandWindowParams.height = mFloatWindowBrandView.viewHeight;
			mBrandWindowParams.x = PreferenceUtil.getInstance().getInt("LAST_LOCATION_X", GameAssistContant.screenWidth);
			mBrandWindowParams.y = PreferenceUtil.getInstance().getInt("LAST_LOCATION_Y", GameAssistContant.screenHeight/2);
		}
    }
    
    /**
     * Collapses the big view and half-hides the ball; does nothing when no small window exists.
     */
    public void removeBigWindow(){
    	if(mFloatWindowSmallView!=null){
    		mFloatWindowSmallView.removeBigView();
    		mFloatWindowSmallView.hideHalf();
    	}
    }
    
    public void updatePositionAfterConfigChanged(){
    	Point mPoint = SDKUtils.getScreenHeightWidth(mWindowManager);
    	// Both screen sides are refreshed after a configuration change.
    	GameAssistContant.screenWidth = mPoint.x;
    	GameAssistContant.screenHeight = mPoint.y;
    	// The big view is collapsed rather than repositioned; only the brand view gets its
    	// position updated.
    	removeBigWindow();
    	if (mFloatWindowBrandView != null) {
    		mFloatWindowBrandView.updateViewPosition();
		}
    }
    
    public void removeBrandWindow() {
          if (mFloatWindowBrandView != null) {
        	  LogUtil.i(TAG, "remove Brand float Window...");
               try {
            	   mWindowManager.removeView(mFloatWindowBrandView);
            	   
				} catch (Exception e) {
					LogUtil.d(TAG,"removeBrandWindow Exception",e);
				}
            	mFloatWindowBrandView=null;
            	mBrandWindowParams=null;
          }
          AssistMsgHelper.getInstance(mActivity).removeOnMsgRefrushListener(
				GameAssistWindowManager.FLOAT_BRAND_WINDOW);
          // The timer is cancelled but the field is left set, so a later startIdleTimeService
          // re-executes this same instance.
          if (gamePlugIdleTimeService!=null) {
        	  gamePlugIdleTimeService.cancelIdleTimeService();
          }
    }
    
    public boolean isWindowShowing(){
    	return mFloatWindowSmallView!=null || mFloatWindowBrandView!=null;
    }
    
    public interface OnMsgRefrushListener {
   	 void OnMsgRefrush();
    }

	@Override
	public void onTouchEventBig(float x, float y) {
		removeBigWindow();
		cancelIdleTimeService();  //先停止计时，大悬浮窗未显示时再重新计时
		// The timer restarts only while a small window exists and its big view is closed.
		if (mFloatWindowSmallView!=null && !mFloatWindowSmallView.isBigViewShowing()) {
			startIdleTimeService();
		}
	}

	@Override
	public void onTouchEventSmall(float x, float y) {
		if(mFloatWindowSmallView!=null){
			if(mFloatWindowSmallView.isBigViewShowing()){	//动态显示和隐藏大悬浮
				removeBigWindow();
			}else{
				// A touch on the collapsed ball expands it; a touch while expanded collapses it.
				mFloatWindowSmallView.showFloat();
			}
    	}
		cancelIdleTimeService();  //先停止计时，大悬浮窗未显示时再重新计时
		if (mFloatWindowSmallView!=null && !mFloatWindowSmallView.isBigViewShowing()) {
			startIdleTimeService();
		}
	}
	
	public void changeuserListen() {
		if(mFloatWindowSmallView!=null){
		}
	}
	
	@Override
	public void onLongTouchEventSmall() {
	}

	@Override
	public void onTouchEventBrand(float x, float y) {
		// Touching the brand window swaps it for the small window, creating one only if none
		// exists yet.
		removeBrandWindow();
		if(mFloatWindowSmallView==null){
			createSmallWindow(appId);
		}
	}

	/**
	 * Lazily creates the service and runs it with the main-looper handler; without a prior cancel
	 * the existing instance is run again.
	 */
	public void startIdleTimeService() {
		if (gamePlugIdleTimeService==null) {
			gamePlugIdleTimeService = new GamePlugIdleTimeService(this);
		}
		gamePlugIdleTimeService.executeIdleTimeService(uiHanlder);
	}
	
	public void cancelIdleTimeService() {
		if (gamePlugIdleTimeService!=null) {
			gamePlugIdleTimeService.cancelIdleTimeService();
			gamePlugIdleTimeService = null;
		}
	}

	/**
	 * Same effect as cancelIdleTimeService: cancels the timer and drops the instance.
	 */
	public void stopIdleTimeService() {
		if (gamePlugIdleTimeService!=null) {
			gamePlugIdleTimeService.cancelIdleTimeService();
			gamePlugIdleTimeService = null;
		}
	}
	
	/**
	 * Hiding the float ball removes only the brand window along with its listener and timer.
	 */
	public void onHideFloatBall() {
		removeBrandWindow();
	}

}
