package com.zalrelor.uac.android.gameassistplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.ResultFutureHandler;
import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.api.view.GameAssistDialogActivity;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.gameassistplug.message.AssistMsgService;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.message.PollingUtils;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import java.lang.reflect.Field;

/**
 * 小浮窗
 */
public class FloatWindowSmallView extends LinearLayout implements GameAssistWindowManager.OnMsgRefrushListener,View.OnClickListener {

    private static final String TAG = "FloatWindowSmallView";

    /**
     * 记录小悬浮窗的宽度
     */
    int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    int viewHeight;

    int smallWidth = 0;

    long lastClickTime;

    /**
     * 记录系统状态栏的高度
     */
    private int statusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    private View rootView;

    private Activity mActivity;
    private Context mContext;

    private boolean mIsRight = false;

    private int mBarHeight;

    private OnFloatWindowTouchEvent mOnFloatWindowTouchEvent;

    private CustomResourceMgmt mCustomResourceMgmt;

    private XmlResourceParser mXmlResourceParser = null;
    private AssetManager mAssetManager;

    private ImageView uac_gameassist_small_photo;
    private View uac_gameassist_small_photo_ly;

    private ImageView message_dot_num_left;
    private ImageView message_dot_num_right;

    private AlertDialog hideDialog;
    
    public static final int MSG_HIDE_FLOAT_BALL = 10;
    public static final int MSG_LONG_TOUCH_EVENT = 11;

	private TKTResolver mResolver;
	private String mAppId;
	private Bundle mInput;
	private boolean isReady = false;
	private GameAssistConfig mGameAssistConfig;

    /**
     * 小悬浮窗的构造函数
     *
     */
    public FloatWindowSmallView(Activity mActivity, TKTResolver resolver, String appId, GameAssistConfig mGameAssistConfig) {
        // The activity context is kept for inflation, dialogs and touch slop. The application
        // context is used for activity launches that carry the new-task flag.
        super(mActivity);
        this.mActivity = mActivity;
        mContext = mActivity.getApplicationContext();
        this.mResolver = resolver;
        this.mAppId = appId;
        this.mGameAssistConfig = mGameAssistConfig;
        mCustomResourceMgmt = CustomResourceMgmt.get(mActivity);
        init();
    }
    
    private void init() { 
        windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            LogUtil.d(TAG, "orientation : " + mActivity.getResources().getConfiguration().orientation);
            mAssetManager = mActivity.getResources().getAssets();
            mXmlResourceParser = mAssetManager.openXmlResourceParser("assets/layout/uac_gameassist_float_small.xml");
            rootView = LayoutInflater.from(mActivity).inflate(mXmlResourceParser, this);
        } catch (Exception e) {
            LogUtil.e(TAG, "" + e);
        } finally {
            // The parser is closed whether or not inflation succeeded. If inflation throws,
            // rootView stays null and the later findViewWithTag calls in initView will fail.
            if (mXmlResourceParser != null) {
                mXmlResourceParser.close();
                mXmlResourceParser = null;
            }
        } 
        // full screen windows have no status bar to offset
        int flags = mActivity.getWindow().getAttributes().flags;
        // Only an exact match on the FLAG_FULLSCREEN bit clears the offset. Any other window keeps
        // the status bar height in mBarHeight, and every touch Y is reduced by it.
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)==WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            mBarHeight = 0;
        } else {
            mBarHeight = getStatusBarHeight();
        }
        LogUtil.d(TAG, "mBarHeight : " + mBarHeight);
        xInScreen = PreferenceUtil.getInstance().getInt("LAST_LOCATION_X", GameAssistContant.screenWidth/2);
        yInScreen = PreferenceUtil.getInstance().getInt("LAST_LOCATION_Y", GameAssistContant.screenHeight/2);
        getUserInfo();
        initView();
    }
    
    /**
     * 初始化各种文件值
     * @return void
     */
    private void initView(){

        uac_gameassist_small_photo_ly = rootView.findViewWithTag("uac_gameassist_small_float_center_ly");
        uac_gameassist_small_photo = (ImageView) rootView.findViewWithTag("uac_gameassist_small_float_center_iv");
        uac_gameassist_small_left_view = (LinearLayout) rootView.findViewWithTag("uac_gameassist_small_left_view");
        uac_gameassist_small_right_view = (LinearLayout) rootView.findViewWithTag("uac_gameassist_small_right_view");
        
        
        message_dot_num_left = (ImageView) rootView.findViewWithTag("uac_float_dot_num_left");
        message_dot_num_left.setVisibility(View.GONE);
        message_dot_num_right = (ImageView) rootView.findViewWithTag("uac_float_dot_num_right");
        message_dot_num_right.setVisibility(View.GONE);
        SDKUtils.setBackground(uac_gameassist_small_photo, mCustomResourceMgmt.getDrawable("uac_gameassist_photo_default", false, DisplayMetrics.DENSITY_XHIGH));
        
        SDKUtils.setBackground(uac_gameassist_small_photo_ly, mCustomResourceMgmt.getDrawable("uac_gameassist_photo_bg", false, DisplayMetrics.DENSITY_XHIGH));

        SDKUtils.setBackground(uac_gameassist_small_right_view, mCustomResourceMgmt.getDrawable("uac_gameassist_left_bg", true, DisplayMetrics.DENSITY_XHIGH));

        SDKUtils.setBackground(uac_gameassist_small_left_view, mCustomResourceMgmt.getDrawable("uac_gameassist_right_bg", true, DisplayMetrics.DENSITY_XHIGH));
        initBigView();
        refeshSmallFloat();
    }
    
    private void initBigView(){
        // Entries hidden by the game's config, as FloatWindowBigView.configGameAssist maps them.
        boolean hideMessage = mGameAssistConfig != null && mGameAssistConfig.isHideMessage();
        boolean hideForum = mGameAssistConfig != null && mGameAssistConfig.isHideForum();

    	//init the left small Float View
        RelativeLayout big_left_ly_1 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_left_ly_1");
        ImageView big_left_iv_1 = (ImageView) rootView.findViewWithTag("uac_float_big_left_iv_1");
        TextView big_left_tv_1 = (TextView) rootView.findViewWithTag("uac_float_big_left_tv_1");

        RelativeLayout big_left_ly_2 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_left_ly_2");
        ImageView big_left_iv_2 = (ImageView) rootView.findViewWithTag("uac_float_big_left_iv_2");
        TextView big_left_tv_2 = (TextView) rootView.findViewWithTag("uac_float_big_left_tv_2");

        RelativeLayout big_left_ly_3 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_left_ly_3");
        ImageView big_left_iv_3 = (ImageView) rootView.findViewWithTag("uac_float_big_left_iv_3");
        TextView big_left_tv_3 = (TextView) rootView.findViewWithTag("uac_float_big_left_tv_3");
        
        if (big_left_ly_1 != null) {
        	big_left_ly_1.setVisibility(hideMessage ? View.GONE : View.VISIBLE);
        	SDKUtils.setBackground(big_left_iv_1, mCustomResourceMgmt.getDrawable("uac_gameassist_message", false, DisplayMetrics.DENSITY_XHIGH));
        	big_left_tv_1.setText(L10NString.getString("umgr_gameassist_message"));
        	big_left_ly_1.setOnClickListener(this);
		}
        
        if (big_left_ly_2 != null) {
        	big_left_ly_2.setVisibility(hideForum ? View.GONE : View.VISIBLE);
        	SDKUtils.setBackground(big_left_iv_2, mCustomResourceMgmt.getDrawable("uac_gameassist_forum", false, DisplayMetrics.DENSITY_XHIGH));
        	big_left_tv_2.setText(L10NString.getString("umgr_gameassist_forum"));
        	big_left_ly_2.setOnClickListener(this);
		}
        
        if (big_left_ly_3 != null) {
        	big_left_ly_3.setVisibility(View.VISIBLE);
        	SDKUtils.setBackground(big_left_iv_3, mCustomResourceMgmt.getDrawable("uac_gameassist_gamecenter", false, DisplayMetrics.DENSITY_XHIGH));
        	big_left_tv_3.setText(L10NString.getString("umgr_gameassist_gamecenter"));
        	big_left_ly_3.setOnClickListener(this);
		}

        //init the Right small Float View
        RelativeLayout big_right_ly_1 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_right_ly_1");
        ImageView big_right_iv_1 = (ImageView) rootView.findViewWithTag("uac_float_big_right_iv_1");
        TextView big_right_tv_1 = (TextView) rootView.findViewWithTag("uac_float_big_right_tv_1");

        RelativeLayout big_right_ly_2 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_right_ly_2");
        ImageView big_right_iv_2 = (ImageView) rootView.findViewWithTag("uac_float_big_right_iv_2");
        TextView big_right_tv_2 = (TextView) rootView.findViewWithTag("uac_float_big_right_tv_2");

        RelativeLayout big_right_ly_3 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_right_ly_3");
        ImageView big_right_iv_3 = (ImageView) rootView.findViewWithTag("uac_float_big_right_iv_3");
        TextView big_right_tv_3 = (TextView) rootView.findViewWithTag("uac_float_big_right_tv_3");

        if (big_right_ly_1 != null) {
        	big_right_ly_1.setVisibility(hideMessage ? View.GONE : View.VISIBLE);
        	SDKUtils.setBackground(big_right_iv_1, mCustomResourceMgmt.getDrawable("uac_gameassist_message", false, DisplayMetrics.DENSITY_XHIGH));
        	big_right_tv_1.setText(L10NString.getString("umgr_gameassist_message"));
        	big_right_ly_1.setOnClickListener(this);
		}
        
        if (big_right_ly_2 != null) {
        	big_right_ly_2.setVisibility(hideForum ? View.GONE : View.VISIBLE);
        	SDKUtils.setBackground(big_right_iv_2, mCustomResourceMgmt.getDrawable("uac_gameassist_forum", false, DisplayMetrics.DENSITY_XHIGH));
        	big_right_tv_2.setText(L10NString.getString("umgr_gameassist_forum"));
        	big_right_ly_2.setOnClickListener(this);
		}
        
        if (big_right_ly_3 != null) {
        	big_right_ly_3.setVisibility(View.VISIBLE);
        	SDKUtils.setBackground(big_right_iv_3, mCustomResourceMgmt.getDrawable("uac_gameassist_gamecenter", false, DisplayMetrics.DENSITY_XHIGH));
        	big_right_tv_3.setText(L10NString.getString("umgr_gameassist_gamecenter"));
        	big_right_ly_3.setOnClickListener(this);
		}
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        //消息相关处理
		case R.id.uac_float_big_left_ly_1:
		case R.id.uac_float_big_right_ly_1:
			startMsg();
			break;
		//论坛相关处理
		case R.id.uac_float_big_left_ly_2:
		case R.id.uac_float_big_right_ly_2:
			startSwitchAccount();
			break;
		//游戏中心相关处理
		case R.id.uac_float_big_left_ly_3:
		case R.id.uac_float_big_right_ly_3:
			// When the game center package is missing, a download prompt is shown instead. If the
			// launch fails, startGameCenterScrenn shows an upgrade prompt.
			if (!SystemUtils.checkApkExist(mContext, "com.zenlalio.android.gamecenter")) {
				showDownloadDialog(L10NString.getString("zalrelor_game_gamecenter_uninstall_prompt"), L10NString.getString("zalrelor_game_download_btnname"));
			}else {
				startGameCenterScrenn(0, "manage");
			}
			break;

		default:
			break;
		}
	}

    /**
     * 监听小悬浮窗的触摸事件
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	lastClickTime = System.currentTimeMillis();
        
        // Touch coordinates are taken in screen space, with the status bar height removed from Y,
        // so they match the window's y origin below the bar. In full-screen mode mBarHeight is 0
        // and the raw Y is used unchanged.
        float mTempX = event.getRawX();
        float mTempY = event.getRawY() - mBarHeight;
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		xInView = event.getX();
        		yInView = event.getY();
        		xDownInScreen = mTempX;
        		yDownInScreen = mTempY;
        		xInScreen = mTempX;
        		yInScreen = mTempY;
        	    Message hideMsg = new Message();
        	    hideMsg.what = MSG_HIDE_FLOAT_BALL;
        	    // Holding the finger down for 1500 ms with no ACTION_UP fires MSG_HIDE_FLOAT_BALL,
        	    // which opens the hide dialog. ACTION_UP or a drag cancels the pending message, so
        	    // only a still press that lasts the full delay counts as a long touch.
        	    hideHandler.sendMessageDelayed(hideMsg, 1500);
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = mTempX;
                yInScreen = mTempY;
                if (Math.abs(xDownInScreen - xInScreen) > ViewConfiguration.get(mActivity).getScaledTouchSlop()
                        || Math.abs(yDownInScreen - yInScreen) > ViewConfiguration.get(mActivity).getScaledTouchSlop()) {
                	hideHandler.removeMessages(MSG_HIDE_FLOAT_BALL);
                }
                // 手指移动的时候更新小悬浮窗的位置
                if (! isBigViewShowing()) {
                	updateViewPosition();
				}
                break;
            case MotionEvent.ACTION_UP:
            	hideHandler.removeMessages(MSG_HIDE_FLOAT_BALL);
            	// a move within the touch slop counts as a tap
            	if (Math.abs(xDownInScreen - xInScreen) <= ViewConfiguration.get(mActivity).getScaledTouchSlop()
                        && Math.abs(yDownInScreen - yInScreen) <= ViewConfiguration.get(mActivity).getScaledTouchSlop()) {
            		//touch the float small view.
            		mOnFloatWindowTouchEvent.onTouchEventSmall(mTempX - xInView, mTempY - yInView);
            	}else {
            		//hide the float view to half.
            		if (! isBigViewShowing()) {
            			// The screen width is read again here because rotation may have changed it
            			// since setParams. mIsRight decides which edge the ball snaps to in
            			// hideHalf.
            			Point mPoint = SDKUtils.getScreenHeightWidth(windowManager);
                    	GameAssistContant.screenWidth = mPoint.x;
                    	mIsRight = xInScreen > GameAssistContant.screenWidth/2;
                    	hideHalf();
    				}
				}
                break;
           case MotionEvent.ACTION_OUTSIDE:
        	   // Passing (-1, -1) marks a touch outside the window, as opposed to a real tap
        	   // position.
        	   mOnFloatWindowTouchEvent.onTouchEventBig(-1, -1);
        	   break;
            default:
                break;
        }
        return true;
    }
    
    /**
     * When the delay ends, the listener is notified of the long touch first, and then the
     * hide-confirmation dialog is started.
     */
    private Handler hideHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
			case MSG_HIDE_FLOAT_BALL:
				mOnFloatWindowTouchEvent.onLongTouchEventSmall();
				showHideDialog();
				break;

			default:
				break;
			}
    		
    	};
    };
    
    private void showHideDialog() {
		try {
			initHideDialog(mActivity, L10NString.getString("zalrelor_game_hide_floatball_content"), 
					L10NString.getString("zalrelor_game_hide_btnnamet"));
		} catch (Exception e) {
			LogUtil.d(TAG, "Init login dialog fail" + e.toString());
		}
	}

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params
     *            小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
        Point mPoint = SDKUtils.getScreenHeightWidth(windowManager);
        GameAssistContant.screenWidth = mPoint.x;
        // The side is taken from the saved or initial finger x, compared against the current
        // screen width.
        mIsRight = xInScreen > GameAssistContant.screenWidth/2;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
    	LogUtil.d(TAG, "small float is Moving...");
        // The window position keeps the finger at the same point inside the view where the press
        // began. For example, with xInScreen 400 and xInView 25, the window x becomes 375.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        LogUtil.d(TAG, "mParams.x : " + mParams.x +  ",     mParams.y" + mParams.y);
        refeshSmallFloat();
    }

    /**
     * 用于获取状态栏的高度。
     *
     */
    private int getStatusBarHeight() {
    	
        // The reflected value is cached in statusBarHeight. If the lookup fails, the field stays 0
        // and the lookup is tried again on the next call.
        if (statusBarHeight == 0) {
            try {
                // The platform's internal dimen id is read by reflection. Any failure is logged
                // and leaves a height of 0, so touch Y is then used unshifted.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
            	LogUtil.w(TAG, "get StatusBar Height error :", e);
            }
        }
        LogUtil.d(TAG, " the Height of status Bar is: " + statusBarHeight);
        return statusBarHeight;
    }
    
    /**
     * 逃生小悬浮球的对话框显示
     * @param activity 显示的Activity
     * @param content 要显示的内容
     * @param btnname 确定按钮名称
     * @return void
     */
    private void initHideDialog(Activity activity, String content, String btnname) {
        try {
            Intent i = new Intent(activity, GameAssistDialogActivity.class);
            if (SystemUtils.isScreenLandscape(activity)) {
				KVUtils.put(i, "screenOrientation",  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				KVUtils.put(i, "screenOrientation",  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
            KVUtils.put(i, "gameassistprompt", content);
            KVUtils.put(i, "btnname", btnname);
            activity.startActivity(i);
        } catch (Exception e) {
            LogUtil.d(TAG, "Init the hide floatball dialog error, logE=" + e.toString());
        }
    }

    /**
     * 停止后台服务，不显示悬浮球
     * 
     * @return void
     */
    @SuppressWarnings("unused")
	private void hideGameAssistService() {
        PreferenceUtil.getInstance().putBoolean("showwin", false);
        PreferenceUtil.getInstance().putBoolean("userHideShowwin", true);
        Intent intent = new Intent(mActivity, AssistMsgService.class);
        PollingUtils.stopPollingService(mActivity, intent);
    }

    /**
     * 将小悬浮窗隐藏起来（屏幕一半）
     */
    public void hideHalf() {
    	LogUtil.d(TAG, "hide half the small float View");
    	SDKUtils.setBackground(uac_gameassist_small_photo_ly, mCustomResourceMgmt.getDrawable("uac_gameassist_photo_bg", false, DisplayMetrics.DENSITY_XHIGH));
    	// On the right side the window x is the screen width minus 90 pixels, and on the left it
    	// is 0. For example, on a 1080-wide screen the right position is 990. This is also the x
    	// value that init reads back as LAST_LOCATION_X.
    	mParams.x = mIsRight ? GameAssistContant.screenWidth - 90 : 0;
    	LogUtil.d(TAG, "hideHalf mParams.x:" + mParams.x);
        refeshSmallFloat();
        // The snapped position is stored so the next instance can restore it. init falls back to
        // the screen centre when nothing has been saved.
        PreferenceUtil.getInstance().putInt("LAST_LOCATION_X", mParams.x);
        PreferenceUtil.getInstance().putInt("LAST_LOCATION_Y", mParams.y);
    }
    
    public void setOnTouchEventSmall(OnFloatWindowTouchEvent mOnFloatWindowTouchEvent) {
    	LogUtil.d(TAG, "touch the View out of the Small Float View");
    	this.mOnFloatWindowTouchEvent = mOnFloatWindowTouchEvent;
	}

    /**
     * 更新小悬浮窗的UI
     */
    public void refeshSmallFloat() {
    	LogUtil.d(TAG, "refeshSmallFloat");
    	invalidate();
    	// Measuring with UNSPECIFIED on both axes gives the content's natural size. That size
    	// becomes the window width, so the window grows when a side panel is made visible and
    	// shrinks back when it is gone.
    	rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	viewWidth = rootView.getMeasuredWidth();
        viewHeight = rootView.getMeasuredHeight();
        checkNewListMsg();
		try {
			// Before setParams is called there are no layout params, so only the measurement
			// happens. The window is not updated, and checkNewListMsg returns early.
			if (mParams != null) {
		        mParams.width = viewWidth;
		        windowManager.updateViewLayout(this, mParams);
			}
			
		} catch (Exception e) {
			LogUtil.d(TAG, "refeshSmallFloat Exception", e);
		}
    }
    
    /**
	 * 用于显示大的悬浮窗口
	 * 
	 * 无参数
	 * @return void 无返回值
	 */
	public void showFloat() {
		// A ball on the right half opens its panel on the left, and a ball on the left opens it on
		// the right. This keeps the panel on screen.
		if (mParams.x > GameAssistContant.screenWidth / 2) {
			SDKUtils.setBackground(uac_gameassist_small_photo_ly, mCustomResourceMgmt.getDrawable("uac_gameassist_photo_left_bg", false, DisplayMetrics.DENSITY_XHIGH));
			uac_gameassist_small_left_view.setVisibility(View.VISIBLE);
			uac_gameassist_small_right_view.setVisibility(View.GONE);
		} else {
			SDKUtils.setBackground(uac_gameassist_small_photo_ly, mCustomResourceMgmt.getDrawable("uac_gameassist_photo_right_bg", false, DisplayMetrics.DENSITY_XHIGH));
			uac_gameassist_small_left_view.setVisibility(View.GONE);
			uac_gameassist_small_right_view.setVisibility(View.VISIBLE);
		}
		refeshSmallFloat();
	}
	private void checkNewListMsg() {
		if (mParams == null) {
			return;
		}

		// Red dots are on by default. They are skipped only when the "reddots" preference has been
		// set to false.
		if (!PreferenceUtil.getInstance().getBoolean("reddots", true)) {
			return;
		}

		// The side is fixed when the check starts. The query then runs off the UI thread, and the
		// result is posted to handler: 1 shows the left dot, 2 shows the right dot, and 3 hides
		// both.
		boolean isLeft = mParams.x < GameAssistContant.screenWidth / 2;
		final String prefix = "[3.1.6][checkNewListMsg][isLeft:" + isLeft + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix) {
			public void rundo() {
				String uId = PreferenceUtil.getInstance().getString("uid", null);
				// With no stored uid, no message is posted, so the dots keep whatever state they
				// had before.
				if (!TextUtils.isEmpty(uId)) {
					int countNotReview = AssistMsgProvider.get(mActivity.getApplicationContext()).selectMsgCountNoReview(
							GameMessage.TYPE_NO_DIALOG, uId);
					if (countNotReview > 0) {
						if (isLeft) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				}

			}
		});
	}

	/**
	 * These handlers are created on the thread that builds the view, so the visibility changes run
	 * there and not on the executor thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 1:
				message_dot_num_left.setVisibility(View.VISIBLE);
				SDKUtils.setBackground(message_dot_num_left,
						mCustomResourceMgmt.getDrawable("uac_message_red_dot", false, DisplayMetrics.DENSITY_XHIGH));
				message_dot_num_right.setVisibility(View.GONE);
				break;
			case 2:
				message_dot_num_right.setVisibility(View.VISIBLE);
				SDKUtils.setBackground(message_dot_num_right,
						mCustomResourceMgmt.getDrawable("uac_message_red_dot", false, DisplayMetrics.DENSITY_XHIGH));
				message_dot_num_left.setVisibility(View.GONE);
				break;
			case 3:
				message_dot_num_left.setVisibility(View.GONE);
				message_dot_num_right.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void OnMsgRefrush() {
		checkNewListMsg();
	}
	
	private void startMsg() {
		try {
			Intent mIntent = new Intent(mContext, GameAssistMsgListActivity.class);
			if (SystemUtils.isScreenLandscape(mContext)) {
				mIntent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// The intent is started from the application context, not an activity, so the new-task
			// flag is needed.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// mInput stays null until the account lookup returns. A tap before that copies nothing
			// into the intent, and "loginsource" falls back to "coolpad".
			KVUtils.put(mIntent, mInput);
			String loginSource = KVUtils.get(mInput, "loginsource", "coolpad");
			LogUtil.d(TAG, "loginSource : " + loginSource);
			KVUtils.put(mIntent, "ACTIVITY_TYPE", GameAssistContant.GAMEASSIST_TYPE_MESSAGE);
			mContext.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getUserInfo() {
    	Bundle input = new Bundle();

    	final String prefix = "[3.1.6][getAccountInfo][appId:" + mAppId + "][input:" + input + "]";
    	Executor.execute(new Executor.RunNoThrowable(prefix) {
			public void rundo() {
	    		try {
	    			
	    			Bundle input = new Bundle();
	    			KVUtils.put(input, "appId", mAppId);
	    			mResolver.getLocalAccountInfo(mContext, input, new ResultFutureHandler(null, null, null) {

	    				public void onResult(final Bundle result) {
	    					// isReady is set on every outcome, including result, error and cancel.
	    					// It therefore shows that the lookup has finished, not that it
	    					// succeeded.
	    					isReady = true;
	    					if (result != null) {
	    						LogUtil.i(TAG, prefix + " getLocalAccountInfo onResult : " + result.toString());
	    						// check login
	    						FloatWindowSmallView.this.mInput = result;
	    						if (checkLogin()) {
	    							KVUtils.put(FloatWindowSmallView.this.mInput, "appId", mAppId);
	    							LogUtil.d(TAG, prefix + " succeed : result " + result.toString());
	    						} else {
	    							LogUtil.i(TAG, "FloatWindowBigView is showing, but user didn't logined");
	    						}
							}else {
								LogUtil.i(TAG, "FloatWindowBigView is showing, but user didn't logined");
							}

	    				}

	    				public void onError(final ErrInfo error) {
	    					isReady = true;
	    					ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(error.getError()));
	    					LogUtil.i(TAG, prefix + " getLocalAccountInfo error : " + error.toString());
	    				}

	    				public void onCancel() {
	    					isReady = true;
	    					LogUtil.i(TAG, prefix + " getLocalAccountInfo cancel");
	    				}
	    			});

	    		} catch(final Throwable e) {
	    			LogUtil.e(TAG, prefix + " login failed(Throwable)", e);
	    		}
			}
		});
	}
	
	private boolean checkLogin() {
		String username = KVUtils.get(mInput, "username");
		return !TextUtils.isEmpty(username);
	}

	private void startSwitchAccount()  {
		GameAssistApi.noticeSwitchAccountListen();
		
	}
	
	private void showDownloadDialog(String content, String btnname) {
		try {
			Intent i = new Intent(mContext, GameAssistDialogActivity.class);
			if (SystemUtils.isScreenLandscape(mContext)) {
				KVUtils.put(i, "screenOrientation",  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				KVUtils.put(i, "screenOrientation",  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			KVUtils.put(i, "gameassistprompt", content);
	        KVUtils.put(i, "btnname", btnname);
			// The new-task flag is needed because this dialog is started from the application
			// context. initHideDialog uses the activity and does not need it.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} catch (Exception e) {
			LogUtil.d(TAG, "Show DownLoad Dialog Err=" + e.toString());
		}
	}
	
	/**
	 * The type and id arguments and the GAME_JUMP intent do not affect the launch. Only the splash
	 * activity of the package is started.
	 */
	private void startGameCenterScrenn(int type, String id) {
		Intent in = new Intent();
		in.setAction("com.zenlalio.android.gamecenter.GAME_JUMP");
		try {
			Intent splashIntent = new Intent();
			splashIntent.setClassName("com.zenlalio.android.gamecenter",
					"com.zenlalio.android.gamecenter.ActivitySplash");
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(splashIntent);
		} catch (Exception e) {
			showDownloadDialog(L10NString.getString("zalrelor_game_gamecenter_needupgrade_prompt"), L10NString.getString("zalrelor_game_download_btnname"));
			LogUtil.d(TAG, "Show floatbig dialog error logException=" + e.toString());
		}
	}

    private LinearLayout uac_gameassist_small_left_view;
    private LinearLayout uac_gameassist_small_right_view;

    /**
     * removeBigView only hides both side panels. It does not remeasure the view or update the
     * window layout.
     */
    public void removeBigView(){
        if (isBigViewShowing()) {
        	uac_gameassist_small_left_view.setVisibility(View.GONE);
        	uac_gameassist_small_right_view.setVisibility(View.GONE);
        }
    }

    /**
     * The big view counts as showing when either side panel is visible. Drag and edge snapping are
     * held back while it is showing.
     */
    public boolean isBigViewShowing() {
        if (uac_gameassist_small_left_view.getVisibility() == View.VISIBLE
        		|| uac_gameassist_small_right_view.getVisibility() == View.VISIBLE) {
            return true;
        }else{
            return false;
        }
    }
}
