package com.zalrelor.uac.android.gameassistplug;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

/**
 * 品牌画面：悬浮球空闲后代替小球显示在屏幕边缘，点击后换回小球。
 */
public class FloatWindowBrandView extends LinearLayout implements GameAssistWindowManager.OnMsgRefrushListener {

	private static final String TAG = "FloatWindowBrandView";

	/**
	 * 记录品牌画面的宽度
	 */
	int viewWidth;

	/**
	 * 记录品牌画面的高度
	 */
	int viewHeight;

	private WindowManager windowManager;

	private WindowManager.LayoutParams mParams;

	private GameAssistWindowManager mGameAssistWindowManager;

	private ImageView message_dot;

	private float xDownInScreen;

	private float yDownInScreen;

	private Handler handler = new Handler(Looper.getMainLooper());

	public FloatWindowBrandView(Activity activity, GameAssistWindowManager gameAssistWindowManager) {
		super(activity);
		mGameAssistWindowManager = gameAssistWindowManager;
		windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		CustomResourceMgmt crMgmt = CustomResourceMgmt.get(activity);
		View rootView = null;
		XmlResourceParser parser = null;
		try {
			// The layout is read from the assets folder, not from R.layout.
			parser = activity.getResources().getAssets().openXmlResourceParser("assets/layout/uac_gameassist_float_brand.xml");
			rootView = LayoutInflater.from(activity).inflate(parser, this);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		SDKUtils.setBackground(rootView.findViewWithTag("uac_gameassist_brand_iv"),
				crMgmt.getDrawable("uac_gameassist_brand", false, DisplayMetrics.DENSITY_XHIGH));
		message_dot = (ImageView) rootView.findViewWithTag("uac_float_dot_num_brand");
		SDKUtils.setBackground(message_dot, crMgmt.getDrawable("uac_message_red_dot", false, DisplayMetrics.DENSITY_XHIGH));
		// Measured with UNSPECIFIED before attachment to get its natural size. updateViewPosition
		// needs viewWidth to snap to the right edge.
		rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		viewWidth = rootView.getMeasuredWidth();
		viewHeight = rootView.getMeasuredHeight();
		// The first unread check runs on a worker thread because OnMsgRefrush queries the message
		// provider.
		Executor.execute(new Executor.RunNoThrowable("[checkNewListMsg][brand]") {
			public void rundo() {
				OnMsgRefrush();
			}
		});
	}

	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	/**
	 * 屏幕旋转后，贴到所在一侧的边缘
	 */
	public void updateViewPosition() {
		if (mParams == null) {
			return;
		}
		// With screenWidth 1080 and viewWidth 120, x = 600 becomes 960. x = 540 is not past the
		// middle and becomes 0.
		mParams.x = mParams.x > GameAssistContant.screenWidth / 2 ? GameAssistContant.screenWidth - viewWidth : 0;
		try {
			windowManager.updateViewLayout(this, mParams);
		} catch (Exception e) {
			LogUtil.d(TAG, "updateViewPosition Exception", e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Counts as a tap only if the finger moved no more than the touch slop on both axes;
			// drags are ignored.
			int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(xDownInScreen - event.getRawX()) <= touchSlop
					&& Math.abs(yDownInScreen - event.getRawY()) <= touchSlop) {
				mGameAssistWindowManager.onTouchEventBrand(event.getRawX(), event.getRawY());
			}
			break;
		default:
			break;
		}
		// Consumes every event so that ACTION_DOWN is followed by ACTION_UP.
		return true;
	}

	/**
	 * 在工作线程中调用：查询未读消息，到主线程显示或隐藏红点
	 */
	@Override
	public void OnMsgRefrush() {
		// With red dots off or no uid, this returns without touching the dot, so its visibility
		// stays as it was.
		if (!PreferenceUtil.getInstance().getBoolean("reddots", true)) {
			return;
		}
		String uId = PreferenceUtil.getInstance().getString("uid", null);
		if (TextUtils.isEmpty(uId)) {
			return;
		}
		final boolean hasNewMsg = AssistMsgProvider.get(getContext().getApplicationContext())
				.selectMsgCountNoReview(GameMessage.TYPE_NO_DIALOG, uId) > 0;
		// The view may only be changed on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				message_dot.setVisibility(hasNewMsg ? View.VISIBLE : View.GONE);
			}
		});
	}
}
