/*
 * Builds the expanded floating assist panel. It inflates a layout from an asset XML and fills up
 * to five menu slots, either from stored menu rows or from three built-in defaults. Taps are
 * routed to message, account-switch, external jump or pay screens. The constructor fixes the
 * order: read the local tkt, load menu rows only when the tkt is valid, start the async account
 * lookup, lay out the slots, then check unread messages once the message slot's index is known.
 * mInput is shared state: configuration urls and the account result are merged into it and copied
 * into launched Intents, while isReady and checkLogin gate onClick until the lookup has answered.
 */
package com.zalrelor.uac.android.gameassistplug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.ResultFutureHandler;
import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.GameAssistDialogActivity;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.PromptResource;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ToastHelper;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;
import com.zalrelor.uac.android.gameassistplug.message.AssistMenu;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import java.util.List;

public class FloatWindowBigView extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "FloatWindowBigView";

	/**
	 * Natural size of the inflated panel, measured at the end of initView with unspecified specs
	 * after slots have been shown or hidden.
	 */
	int viewWidth;
	int viewHeight;

	private Context mContext;

	private OnFloatWindowTouchEvent mOnFloatWindowTouchEvent;
	private CustomResourceMgmt mCustomResourceMgmt;
	private View rootView;

	private ImageView big_iv_1;
	private ImageView big_iv_2;
	private ImageView big_iv_3;
	private ImageView big_iv_4;
	private ImageView big_iv_5;
	private ImageView dot_num_1;
	private ImageView dot_num_2;
	private ImageView dot_num_3;
	private ImageView dot_num_4;
	private ImageView dot_num_5;
	private RelativeLayout big_ly_1;
	private RelativeLayout big_ly_2;
	private RelativeLayout big_ly_3;
	private RelativeLayout big_ly_4;
	private RelativeLayout big_ly_5;
	private TextView big_tv_1;
	private TextView big_tv_2;
	private TextView big_tv_3;
	private TextView big_tv_4;
	private TextView big_tv_5;

	/**
	 * Held only while the constructor inflates; the finally block closes and clears it whether or
	 * not inflation succeeded.
	 */
	private XmlResourceParser mXmlResourceParser = null;
	private AssetManager mAssetManager;
	private String appId;

	private TKTResolver resolver;
	private List<AssistMenu> assistMenu;
	/**
	 * Number of stored menu rows; it stays 0 when the tkt is invalid or default menus are forced,
	 * which sends initView down the default path.
	 */
	private int menuSize = 0;
	/**
	 * Marker for a menu kind that is not present: every position is compared with it before being
	 * used as an array index, so the hide and red-dot code skips kinds absent from the menu.
	 */
	private final static int DEFAULT_POSITION = 7;
	private int msgPosition = DEFAULT_POSITION;
	private int infoPosition = DEFAULT_POSITION;
	private int payPosition = DEFAULT_POSITION;
	private int giftPosition = DEFAULT_POSITION;
	private int forumPosition = DEFAULT_POSITION;
	/**
	 * Tag prefixes; initView appends an underscore and the 1-based slot number, so slot 2 is
	 * looked up as uac_float_big_ly_2.
	 */
	private String lyString = "uac_float_big_ly";
	private String ivString = "uac_float_big_iv";
	private String tvString = "uac_float_big_tv";
	private String redDotString = "uac_float_dot";
	/* 最多支持5个菜单 */
	RelativeLayout[] lyViewArray = { big_ly_1, big_ly_2, big_ly_3, big_ly_4, big_ly_5 };
	/**
	 * These arrays are built while the view fields above are still null, so every slot starts
	 * empty; only the stored-menu branch of initView fills the first menuSize slots, and the
	 * default branch leaves them null while all positions stay at DEFAULT_POSITION.
	 */
	TextView[] txtViewArray = { big_tv_1, big_tv_2, big_tv_3, big_tv_4, big_tv_5 };
	ImageView[] imgViewArray = { big_iv_1, big_iv_2, big_iv_3, big_iv_4, big_iv_5 };
	ImageView[] redDotViewArray = { dot_num_1, dot_num_2, dot_num_3, dot_num_4, dot_num_5 };
	private GameAssistConfig mGameAssistConfig;

	/**
	 * Extras for the sub-screens; configGameAssist may add urls before the account result arrives,
	 * and getUserInfo then replaces this bundle with the merged result.
	 */
	private Bundle mInput = new Bundle();
	/**
	 * Set by any of the account lookup callbacks; until then onClick only shows a loading toast.
	 */
	private boolean isReady = false;

	private Provider localProvider;
	private TKTEntity localTkt;
	private AlertDialog downloadDialog;
	private Context dialogContext;

	public FloatWindowBigView(Context context, TKTResolver resolver, String appId, GameAssistConfig mGameAssistConfig,
			OnFloatWindowTouchEvent mOnFloatWindowTouchEvent) {
		super(context);
		this.appId = appId;
		this.mContext = context;
		this.resolver = resolver;
		this.mGameAssistConfig = mGameAssistConfig;
		this.localProvider = LocalComplexProvider.get(context);
		// The tkt is read once here; checkTkt later uses this value to decide whether stored menus
		// may be shown.
		this.localTkt = localProvider.getTKT(appId);
		this.mOnFloatWindowTouchEvent = mOnFloatWindowTouchEvent;
		mCustomResourceMgmt = CustomResourceMgmt.get(mContext);

		LogUtil.d(TAG, "FloatWindowBigView localTkt: " + localTkt);
		try {
			mAssetManager = this.getResources().getAssets();
			mXmlResourceParser = mAssetManager.openXmlResourceParser("assets/layout/uac_gameassist_float_big.xml");
			// Inflation attaches the asset layout directly to this view; a failure is only logged.
			rootView = LayoutInflater.from(mContext).inflate(mXmlResourceParser, this);
		} catch (Exception e) {
			LogUtil.e(TAG, "init Big Float View error : ", e);
		} finally {
			if (mXmlResourceParser != null) {
				mXmlResourceParser.close();
				mXmlResourceParser = null;
			}
		}
		// Stored menu rows are used only with a valid tkt and when default menus are not forced;
		// otherwise assistMenu stays null and initView builds the default three slots.
		if (checkTkt() && !CoolpadStatUtil.showDefaultMenu) {
			assistMenu = AssistMsgProvider.get(mContext).selectAllMenu();
			if (assistMenu != null) {
				menuSize = assistMenu.size();
			}
		}
		// The account lookup runs asynchronously, so initView and even the first taps can happen
		// before isReady or mInput are set.
		getUserInfo();
		initView();
		// This must follow initView, which is where msgPosition leaves DEFAULT_POSITION; the
		// reddots preference counts as on when it was never saved.
		if (msgPosition != DEFAULT_POSITION
				&& PreferenceUtil.getInstance().getBoolean("reddots", true)) {
			checkNewListMsg();
		}
	}

	private LinearLayout uac_float_big_ly_layout;

	/**
	 * Fewer than three stored rows falls back to the fixed default slots. Otherwise each of the
	 * menuSize slots is looked up by tag, made visible and wired to onClick, then labelled and
	 * given an icon, and the index of each known label is recorded so later code can hide or badge
	 * that slot.
	 */
	private void initView() {
		uac_float_big_ly_layout = (LinearLayout) rootView.findViewWithTag("uac_float_big_ly");
		LogUtil.d(TAG, "initView assistMenu: " + assistMenu);
		if (assistMenu == null || assistMenu.size() < 3) {
			startDefaultMenu();
		} else {
			// Slots are 1-based in the tags and 0-based in the arrays: i = 1 fills index 0 from
			// the tags ending in _1.
			for (int i = 1; i < menuSize + 1; ++i) {
				lyViewArray[i - 1] = (RelativeLayout) rootView.findViewWithTag(lyString + "_" + String.valueOf(i));
				lyViewArray[i - 1].setVisibility(View.VISIBLE);
				imgViewArray[i - 1] = (ImageView) rootView.findViewWithTag(ivString + "_" + String.valueOf(i));
				txtViewArray[i - 1] = (TextView) rootView.findViewWithTag(tvString + "_" + String.valueOf(i));
				redDotViewArray[i - 1] = (ImageView) rootView.findViewWithTag(redDotString + "_" + String.valueOf(i));
				lyViewArray[i - 1].setOnClickListener(this);
			}
			for (int i = 0; i < menuSize; ++i) {
				String currentMenu = assistMenu.get(i).getMenu();
				txtViewArray[i].setText(currentMenu);
				if (TextUtils.isEmpty(assistMenu.get(i).getImgUrl())) {
					setLocalIcon(currentMenu, imgViewArray[i]);
				} else {
					// Info and gift always use bundled icons, even when a stored image path is
					// present.
					if (L10NString.getString("umgr_gameassist_info").equals(currentMenu)
							|| L10NString.getString("umgr_gameassist_gift").equals(currentMenu)) {
						setLocalIcon(currentMenu, imgViewArray[i]);
					} else {
						// imgUrl is treated as a local file path; decodeFile returns null when it
						// cannot decode, which leaves the slot without an image.
						Bitmap bm = BitmapFactory.decodeFile(assistMenu.get(i).getImgUrl());
						imgViewArray[i].setImageBitmap(bm);
					}
				}
				// Labels are matched against localized strings, so a row whose text matches none
				// of them gets no tracked position; if a label repeats, the last index wins.
				if (L10NString.getString("umgr_gameassist_message").equals(currentMenu)) {
					msgPosition = i;
				}
				if (L10NString.getString("umgr_gameassist_pay").equals(currentMenu)) {
					payPosition = i;
				}
				if (L10NString.getString("umgr_gameassist_info").equals(currentMenu)) {
					infoPosition = i;
				}
				if (L10NString.getString("umgr_gameassist_gift").equals(currentMenu)) {
					giftPosition = i;
				}
				if (L10NString.getString("umgr_gameassist_forum").equals(currentMenu)) {
					forumPosition = i;
				}
				LogUtil.d(TAG, "msgPosition=" + msgPosition);
			}
		}

		// checkQiKuPay returns false, so a pay slot that was found is hidden here even when no
		// config is given.
		if (!checkQiKuPay() && payPosition != DEFAULT_POSITION) {
			lyViewArray[payPosition].setVisibility(View.GONE);
		}

		if (mGameAssistConfig != null) {
			configGameAssist();
		}
		this.invalidate();
		/** 计算悬浮窗rootView的宽度和高度 */
		rootView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The measure runs last so the reported size reflects the final visibility of every slot.
		viewWidth = rootView.getMeasuredWidth();
		viewHeight = rootView.getMeasuredHeight();
		LogUtil.i(TAG, " rootView Width : " + viewWidth + "Height : " + viewHeight);
	}

	/**
	 * Applies per-game switches. Each hide flag only acts when its kind was found in the stored
	 * menu, since the default branch leaves lyViewArray empty. Pay is hidden if the config asks or
	 * checkQiKuPay is false. Non-empty forum and message urls go into mInput, which getUserInfo
	 * keeps when merging and startMsg copies into its extras.
	 */
	private void configGameAssist() {
		LogUtil.d(TAG, "[mGameAssistConfig:" + mGameAssistConfig.toString() + "] configGameAssist...");
		if (mGameAssistConfig.isHideForum() && forumPosition != DEFAULT_POSITION) {
			lyViewArray[forumPosition].setVisibility(View.GONE);
		}
		if (mGameAssistConfig.isHideInfo() && infoPosition != DEFAULT_POSITION) {
			lyViewArray[infoPosition].setVisibility(View.GONE);
		}
		if (mGameAssistConfig.isHideGift() && giftPosition != DEFAULT_POSITION) {
			lyViewArray[giftPosition].setVisibility(View.GONE);
		}
		if (mGameAssistConfig.isHideMessage() && msgPosition != DEFAULT_POSITION) {
			lyViewArray[msgPosition].setVisibility(View.GONE);
		}

		if ((mGameAssistConfig.isHidePay() || !checkQiKuPay()) && payPosition != DEFAULT_POSITION) {
			lyViewArray[payPosition].setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mGameAssistConfig.getmGameForumUrl())) {
			KVUtils.put(mInput, "forum_url", mGameAssistConfig.getmGameForumUrl());
		}

		if (!TextUtils.isEmpty(mGameAssistConfig.getmGameMessageUrl())) {
			KVUtils.put(mInput, "message_url", mGameAssistConfig.getmGameMessageUrl());
		}
	}

	/**
	 * 设置触屏事件监听，对不在浮窗rootView范围内的区域进行触屏事件进行传递
	 * 
	 * @param mOnFloatWindowTouchEvent
	 *            接口实现的方法
	 */
	public void setOnTouchEventBig(OnFloatWindowTouchEvent mOnFloatWindowTouchEvent) {
		LogUtil.d(TAG, "touch the View out of the Big Float View");
		this.mOnFloatWindowTouchEvent = mOnFloatWindowTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches inside the panel return false so they are not consumed here. Touches outside are
		// consumed, and on ACTION_UP only they are reported as onTouchEventBig(-1, -1), the same
		// call onClick makes before opening a screen.
		boolean flag = inRangeOfView(rootView, ev);
		if (flag) {
			LogUtil.d(TAG, "touch the View in of the Big Float View");
			return false;
		} else {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				mOnFloatWindowTouchEvent.onTouchEventBig(-1, -1);
			}
			return true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so the child slots receive taps first and this view only sees touches
		// no child handled.
		return false;
	}

	/**
	 * Runs the local account lookup on the Executor. Every callback outcome sets isReady. Only a
	 * result with a non-empty username gets appId added and triggers changeuserListen, and an
	 * error shows a toast chosen by its error code.
	 */
	private void getUserInfo() {
		final Context context = mContext;
		final Bundle input = new Bundle();
		// The outer empty bundle only appears in the log prefix; the request itself uses the inner
		// bundle that carries appId.
		final String prefix = "[3.1.6][getAccountInfo]" + "[appId:" + appId + "][input:" + input + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {
				try {
					Bundle input = new Bundle();
					KVUtils.put(input, "appId", appId);
					resolver.getLocalAccountInfo(context, input, new ResultFutureHandler(null, null, null) {
						@Override
						public void onResult(Bundle result) {
							isReady = true;
							if (result != null) {
								// 结果中含有tkt，不记录其内容
								LogUtil.i(TAG, prefix + " getLocalAccountInfo onResult");
								// mInput is later copied into Intents for the sub-screens, so
								// appId is added to it here. The configured urls already in
								// mInput are kept.
								result.putAll(mInput);
								mInput = result;
								// Login is judged by the username in the merged bundle; without
								// one mInput still holds the result, but onClick keeps refusing
								// with the not-logged-in toast.
								if (checkLogin()) {
									KVUtils.put(mInput, "appId", appId);
									LogUtil.d(TAG, prefix + " succeed");
									mOnFloatWindowTouchEvent.changeuserListen();
								} else {
									LogUtil.i(TAG, "FloatWindowBigView is showing, but user didn't logined");
								}
							} else {
								LogUtil.i(TAG, "FloatWindowBigView is showing, but user didn't logined");
							}
						}

						@Override
						public void onError(ErrInfo error) {
							isReady = true;
							ToastHelper.getInstance().shortToast(context, PromptResource.getResId(error.getError()));
							LogUtil.i(TAG, prefix + " getLocalAccountInfo error : " + error.toString());
						}

						@Override
						public void onCancel() {
							isReady = true;
							LogUtil.i(TAG, prefix + " getLocalAccountInfo cancel");
						}

					});

				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + " login failed(Throwable)", e);
				}
			}
		});
	}

	/**
	 * Counts unreviewed messages of the no-dialog type for the saved uid off the UI thread, and
	 * does nothing if no uid is saved. A positive count shows the red-dot drawable in the message
	 * slot; zero hides it.
	 */
	private void checkNewListMsg() {
		final String prefix = "[3.1.6][checkNewListMsg]";
		Executor.execute(new Executor.RunNoThrowable("[3.1.6][checkNewListMsg]") {
			@Override
			public void rundo() {
				String uId = PreferenceUtil.getInstance().getString("uid", null);
				if (!TextUtils.isEmpty(uId)) {
					final int notReviewCount = AssistMsgProvider.get(mContext.getApplicationContext())
							.selectMsgCountNoReview(GameMessage.TYPE_NO_DIALOG, uId);
					// 控件只在主线程修改
					post(new Runnable() {
						@Override
						public void run() {
							if (notReviewCount > 0) {
								redDotViewArray[msgPosition].setVisibility(View.VISIBLE);
								SDKUtils.setBackground(redDotViewArray[msgPosition],
										mCustomResourceMgmt.getDrawable("uac_message_red_dot", false, DisplayMetrics.DENSITY_XHIGH));
							} else {
								redDotViewArray[msgPosition].setVisibility(View.GONE);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * This compares the event's screen X/Y with the view's on-screen bounds. The edges count as
	 * inside.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		// 获取控件在整个屏幕中的位置
		int[] location = new int[2];
		// Example: a view at (100, 200) sized 300 by 150 accepts raw X from 100 to 400 and raw Y
		// from 200 to 350; raw X 401 is outside.
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		// 判断用户的touch是否在这个坐标里
		if (ev.getRawX() < x || ev.getRawX() > (x + view.getWidth()) || ev.getRawY() < y || ev.getRawY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}

	/**
	 * Reads mInput, so it is false until getUserInfo has merged in a result that carries a
	 * username.
	 */
	private boolean checkLogin() {
		String username = KVUtils.get(mInput, "username");
		return !TextUtils.isEmpty(username);
	}

	private boolean checkTkt() {
		return TKTEntity.valid(localTkt);
	}

	/**
	 * Only stored-menu slots use this listener; the default slots install their own listeners,
	 * which do not run the readiness and login checks below.
	 */
	@Override
	public void onClick(View v) {
		if (!isReady) {
			ToastHelper.getInstance().shortToast(mContext, L10NString.getString("uac_gameassist_loading"));
			return;
		} else if (!checkLogin()) {
			ToastHelper.getInstance().shortToast(mContext, L10NString.getString("umgr_rcode_user_unlogined"));
			return;
		}
		mOnFloatWindowTouchEvent.onTouchEventBig(-1, -1);
		String tag = String.valueOf(v.getTag());
		// The slot number is the tag's last character: tag uac_float_big_ly_3 gives 3, so row
		// index 2 and text view index 2; this relies on single-digit slot numbers.
		int menuNum = Integer.parseInt(tag.substring(tag.length() - 1));
		AssistMenu asMenu = assistMenu.get(menuNum - 1);
		// Routing is by the label shown: message opens the message list, forum sends the
		// account-switch notice, and any other label opens the external jump screen with the row's
		// jumpType and jumpId, or the download prompt when that package is not installed.
		if (L10NString.getString("umgr_gameassist_message").equals(txtViewArray[menuNum - 1].getText())) {
			startMsg();
		} else if (L10NString.getString("umgr_gameassist_forum").equals(txtViewArray[menuNum - 1].getText())) {
			startSwitchAccount();
		} else {
			if (!SystemUtils.checkApkExist(mContext, "com.zenlalio.android.gamecenter")) {
				showDownloadDialog(L10NString.getString("zalrelor_game_gamecenter_uninstall_prompt"),
						L10NString.getString("zalrelor_game_download_btnname"));
			} else {
				startGameCenterScrenn(asMenu.getJumpType(), asMenu.getJumpId());
			}
		}
	}

	/**
	 * Passes the current orientation so the prompt activity opens matching the game; a failure to
	 * start it is only logged.
	 */
	private void showDownloadDialog(String content, String btnname) {
		try {
			Intent i = new Intent(mContext, GameAssistDialogActivity.class);
			if (SystemUtils.isScreenLandscape(mContext)) {
				KVUtils.put(i, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				KVUtils.put(i, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			KVUtils.put(i, "gameassistprompt", content);
			KVUtils.put(i, "btnname", btnname);
			mContext.startActivity(i);
		} catch (Exception e) {
			LogUtil.d(TAG, "Show DownLoad Dialog Err=" + e.toString());
		}
	}

	/**
	 * 
	 * 启动游戏中心对应界面
	 * 
	 * @param type
	 *            跳转类型
	 * @param jumpId
	 *            跳转ID
	 */
	private void startGameCenterScrenn(int type, String jumpId) {
		// Tries three paths in turn: the jump Intent with a URI ending in, for example,
		// jumpType=2&jumpId=abc; if starting that throws, the package's splash activity by class
		// name; if that throws too, the download prompt with the upgrade text.
		Intent in = new Intent();
		in.setAction("com.zenlalio.android.gamecenter.GAME_JUMP");
		Uri uri;
		try {
			uri = Uri.parse("gamecenter://com.zenlalio.andriod.game_jump?jumpType=" + Integer.toString(type)
					+ "&jumpId=" + jumpId);
			in.setData(uri);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			// FLAG_ACTIVITY_NEW_TASK lets the start work when mContext is not an Activity.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mContext.startActivity(in);
		} catch (Exception e) {
			LogUtil.d(TAG, "Show floatbig dialog error logE=" + e.toString());
			try {
				Intent splashIntent = new Intent();
				splashIntent.setClassName("com.zenlalio.android.gamecenter", "com.zenlalio.android.gamecenter.ActivitySplash");
				mContext.startActivity(splashIntent);
			} catch (Exception exception) {
				showDownloadDialog(L10NString.getString("zalrelor_game_gamecenter_needupgrade_prompt"),
						L10NString.getString("zalrelor_game_download_btnname"));
				LogUtil.d(TAG, "Show floatbig dialog error logException=" + exception.toString());
			}
		}
	}

	// 默认不支持奇酷支付
	public boolean checkQiKuPay() {
		// Returns false unconditionally, which makes initView and configGameAssist hide any pay
		// slot they find.
		boolean isSupportQikuPay = false;
		return isSupportQikuPay;
	}

	/**
	 * First step of a four-step chain: fetch the local account and require uid and tkt;
	 * doStartQiKuPay2 then authenticates with them, doStartQiKuPay3 exchanges them for an open id
	 * and token, and doStartQiKuPay4 launches the external charge activity. Each step runs only
	 * after the previous one succeeds, and failures end in a toast.
	 */
	public void doStartQiKuPay1() {
		final Context context = mContext;
		final Bundle input = new Bundle();
		final String prefix = "[3.1.6][doStartQiKuPay1]" + "[appId:" + appId + "][input:" + input + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {
				try {
					Bundle input = new Bundle();
					KVUtils.put(input, "appId", appId);
					resolver.getLocalAccountInfo(context, input, new ResultFutureHandler(null, null, null) {
						@Override
						public void onResult(Bundle result) {
							if (result != null) {
								String uid = KVUtils.get(result, "uid");
								String tkt = KVUtils.get(result, "tkt");
								String account = KVUtils.get(result, "username");
								if (TextUtils.isEmpty(uid, tkt)) {
									ToastHelper.getInstance().shortToast(mContext,
											L10NString.getString("umgr_rcode_user_unlogined"));
								} else {
									doStartQiKuPay2(uid, tkt, account);
								}
							} else {
								ToastHelper.getInstance().shortToast(mContext,
										L10NString.getString("umgr_rcode_user_unlogined"));
							}
						}

						@Override
						public void onError(ErrInfo error) {
							// Like getUserInfo, this step sets isReady on error and on cancel, but
							// not on a result.
							isReady = true;
							ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(error.getError()));
							LogUtil.w(TAG, prefix + " doStartQiKuPay1 error : " + error.toString());
						}

						@Override
						public void onCancel() {
							isReady = true;
							ToastHelper.getInstance().shortToast(mContext, "支付取消.");
							LogUtil.i(TAG, prefix + " doStartQiKuPay1 cancel");
						}
					});
				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + " doStartQiKuPay1 failed(Throwable)", e);
				}
			}
		});
	}

	/**
	 * Authenticates with authenticateType tkt plus uid, tkt and username; any non-null result
	 * moves on to doStartQiKuPay3 with the same uid and tkt.
	 */
	public void doStartQiKuPay2(final String uid, final String tkt, final String account) {
		final Context context = mContext;
		final Bundle input = new Bundle();
		final String prefix = "[3.1.6][doStartQiKuPay2]" + "[appId:" + appId + "][uid:" + uid + "]"
				+ "[account:" + account + "][input:" + input + "]";
		Executor.execute(new Executor.RunNoThrowable(prefix) {
			@Override
			public void rundo() {
				try {
					Bundle input = new Bundle();
					KVUtils.put(input, "appId", appId);
					KVUtils.put(input, "authenticateType", "tkt");
					KVUtils.put(input, "uid", uid);
					KVUtils.put(input, "tkt", tkt);
					KVUtils.put(input, "username", account);
					resolver.authenticate(context, input, new ResultFutureHandler(null, null, null) {
						@Override
						public void onResult(Bundle result) {
							if (result != null) {
								doStartQiKuPay3(uid, tkt);
							} else {
								ToastHelper.getInstance().shortToast(mContext,
										L10NString.getString("umgr_rcode_user_unlogined"));
							}
						}

						@Override
						public void onError(ErrInfo error) {
							ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(error.getError()));
							LogUtil.i(TAG, prefix + " doStartQiKuPay2 error : " + error.toString());
						}

						@Override
						public void onCancel() {
							ToastHelper.getInstance().shortToast(mContext, "校验Session取消.");
							LogUtil.i(TAG, prefix + " doStartQiKuPay2 cancel");
						}
					});
				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + " doStartQiKuPay2 failed(Throwable)", e);
				}
			}
		});
	}

	/**
	 * Fills three fixed slots: message opens the message list, the forum label sends the
	 * account-switch notice, and info opens the external jump with type 0 and id manage. Each slot
	 * is first searched in rootView and, if not found, in the inner layout; a slot still not found
	 * is skipped.
	 */
	private void startDefaultMenu() {
		big_ly_1 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_ly_1");
		big_iv_1 = (ImageView) rootView.findViewWithTag("uac_float_big_iv_1");
		big_tv_1 = (TextView) rootView.findViewWithTag("uac_float_big_tv_1");
		big_ly_2 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_ly_2");
		big_iv_2 = (ImageView) rootView.findViewWithTag("uac_float_big_iv_2");
		big_tv_2 = (TextView) rootView.findViewWithTag("uac_float_big_tv_2");
		big_ly_3 = (RelativeLayout) rootView.findViewWithTag("uac_float_big_ly_3");
		big_iv_3 = (ImageView) rootView.findViewWithTag("uac_float_big_iv_3");
		big_tv_3 = (TextView) rootView.findViewWithTag("uac_float_big_tv_3");

		// The inner-layout retry runs only when the first search found nothing.
		if (uac_float_big_ly_layout != null && big_ly_1 == null) {
			big_ly_1 = (RelativeLayout) uac_float_big_ly_layout.findViewWithTag("uac_float_big_ly_1");
			big_iv_1 = (ImageView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_iv_1");
			big_tv_1 = (TextView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_tv_1");
		}
		if (big_ly_1 != null) {
			big_ly_1.setVisibility(View.VISIBLE);
			SDKUtils.setBackground(big_iv_1,
					mCustomResourceMgmt.getDrawable("uac_gameassist_message", false, DisplayMetrics.DENSITY_XHIGH));
			big_tv_1.setText(L10NString.getString("umgr_gameassist_message"));
			big_ly_1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startMsg();
				}
			});
		}

		if (uac_float_big_ly_layout != null && big_ly_2 == null) {
			big_ly_2 = (RelativeLayout) uac_float_big_ly_layout.findViewWithTag("uac_float_big_ly_2");
			big_iv_2 = (ImageView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_iv_2");
			big_tv_2 = (TextView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_tv_2");
		}
		if (big_ly_2 != null) {
			big_ly_2.setVisibility(View.VISIBLE);
			SDKUtils.setBackground(big_iv_2,
					mCustomResourceMgmt.getDrawable("uac_gameassist_forum", false, DisplayMetrics.DENSITY_XHIGH));
			big_tv_2.setText(L10NString.getString("umgr_gameassist_forum"));
			big_ly_2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startSwitchAccount();
				}
			});
		}

		if (uac_float_big_ly_layout != null && big_ly_3 == null) {
			big_ly_3 = (RelativeLayout) uac_float_big_ly_layout.findViewWithTag("uac_float_big_ly_3");
			big_iv_3 = (ImageView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_iv_3");
			big_tv_3 = (TextView) uac_float_big_ly_layout.findViewWithTag("uac_float_big_tv_3");
		}
		if (big_ly_3 != null) {
			big_ly_3.setVisibility(View.VISIBLE);
			SDKUtils.setBackground(big_iv_3,
					mCustomResourceMgmt.getDrawable("uac_gameassist_info", false, DisplayMetrics.DENSITY_XHIGH));
			big_tv_3.setText(L10NString.getString("umgr_gameassist_info"));
			big_ly_3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Collapses the panel before opening anything, as onClick does for stored
					// slots.
					mOnFloatWindowTouchEvent.onTouchEventBig(-1, -1);
					if (!SystemUtils.checkApkExist(mContext, "com.zenlalio.android.gamecenter")) {
						showDownloadDialog(L10NString.getString("zalrelor_game_gamecenter_uninstall_prompt"),
								L10NString.getString("zalrelor_game_download_btnname"));
					} else {
						startGameCenterScrenn(0, "manage");
					}
				}
			});
		}
	}

	/**
	 * Exchanges uid and tkt for an open id and token. rcode 0 with all values present continues to
	 * doStartQiKuPay4; any other rcode shows the prompt for that code. expires_in is turned into a
	 * string so it can take part in the same check.
	 */
	private void doStartQiKuPay3(final String uid, final String tkt) {
		WsApi.get(mContext, null, null).getTokenImplicit(uid, tkt, "1010023", "", new BasicWsApi.OnTokenListener() {

			@Override
			public void onDone(int rcode, String open_id, String open_token, String refresh_token, long expires_in,
					int isSetIdCard, int idCardIsSkip) {
				if (rcode == 0) {
					if (TextUtils.isEmpty(open_id, open_token, refresh_token, expires_in + "")) {
						ToastHelper.getInstance().shortToast(mContext,
								L10NString.getString("umgr_rcode_user_unlogined"));
					} else {
						doStartQiKuPay4(open_id, open_token);
					}
				} else {
					ToastHelper.getInstance().shortToast(mContext, PromptResource.getResId(rcode));
				}
			}
		});
	}

	/**
	 * Launches only when the external package is installed with versionCode above 1000;
	 * getPackageInfo throws when the package is absent, and the catch only logs it.
	 */
	private void doStartQiKuPay4(String open_id, String open_token) {
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("com.android.qikupay.apk", 0);
			if (pInfo != null && pInfo.versionCode > 1000) {
				Intent intent = new Intent();
				intent.setClassName("com.android.qikupay.apk", "com.android.qikupay.apk.ExternalActivity");
				intent.putExtra("ExternalType", "ActivityCharge");
				intent.putExtra("ExternalAppId", "1010023");
				intent.putExtra("ExternalOpenId", open_id);
				intent.putExtra("ExternalTokenId", open_token);
				mContext.startActivity(intent);
			}
		} catch (Throwable t) {
			LogUtil.w(TAG, "doStartQiKuPay4 (Throwable)" + t);
		}
	}

	/**
	 * Maps a localized menu label to a bundled drawable name; the checks are independent, so a
	 * label equal to several strings would take the last match.
	 */
	private void setLocalIcon(String menuName, ImageView menuImg) {
		String iconName = "";
		if (L10NString.getString("umgr_gameassist_forum").equals(menuName)) {
			iconName = "uac_gameassist_forum";
		}
		if (L10NString.getString("umgr_gameassist_info").equals(menuName)) {
			iconName = "uac_gameassist_info";
		}
		if (L10NString.getString("umgr_gameassist_gift").equals(menuName)) {
			iconName = "uac_gameassist_gift";
		}
		if (L10NString.getString("umgr_gameassist_message").equals(menuName)) {
			iconName = "uac_gameassist_message";
		}
		if (L10NString.getString("umgr_gameassist_pay").equals(menuName)) {
			iconName = "uac_gameassist_pay";
		}
		if (L10NString.getString("umgr_gameassist_more").equals(menuName)) {
			iconName = "uac_gameassist_more";
		}
		if (L10NString.getString("umgr_gameassist_comments").equals(menuName)) {
			iconName = "uac_gameassist_comments";
		}
		if (L10NString.getString("umgr_gameassist_rank").equals(menuName)) {
			iconName = "uac_gameassist_rank";
		}
		SDKUtils.setBackground(menuImg, mCustomResourceMgmt.getDrawable(iconName, false, DisplayMetrics.DENSITY_XHIGH));
	}

	/**
	 * Copies all of mInput into the extras, so the message list receives appId, the account values
	 * and any configured urls. The orientation extra is set only in landscape, and loginSource is
	 * read only for the log.
	 */
	private void startMsg() {
		try {
			Intent mIntent = new Intent(mContext, GameAssistMsgListActivity.class);
			if (SystemUtils.isScreenLandscape(mContext)) {
				mIntent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KVUtils.put(mIntent, mInput);
			String loginSource = KVUtils.get(mInput, "loginsource", "coolpad");
			LogUtil.d(TAG, "loginSource : " + loginSource);
			KVUtils.put(mIntent, "ACTIVITY_TYPE", GameAssistContant.GAMEASSIST_TYPE_MESSAGE);
			mContext.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Temporary accounts get the upgrade screen type instead of the info type; the username counts
	 * as empty when absent.
	 */
	private void stratInfo() {
		try {
			Intent mIntent = new Intent(mContext, GameAssistContentActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KVUtils.put(mIntent, mInput);
			String account = KVUtils.get(mInput, "username", "");
			String loginSource = KVUtils.get(mInput, "loginsource", "coolpad");
			LogUtil.d(TAG, "loginSource : " + loginSource);
			if (ValidUtils.isTemporaryAccount(account)) {
				KVUtils.put(mIntent, "ACTIVITY_TYPE", GameAssistContant.GAMEASSIST_TYPE_UPGRADE);
			} else {
				KVUtils.put(mIntent, "ACTIVITY_TYPE", GameAssistContant.GAMEASSIST_TYPE_INFO);
			}
			mContext.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only notifies GameAssistApi; no screen is started here.
	 */
	private void startSwitchAccount() {
		GameAssistApi.noticeSwitchAccountListen();
	}

	/**
	 * Switches margins and background for the side the panel sits on: true gives pixel margins 20,
	 * 0, 0, 0 and the left background, false gives 30, 0, 2, 0 and the right one. It relies on
	 * initView having found the inner layout.
	 */
	public void changeBg(boolean flag) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) uac_float_big_ly_layout.getLayoutParams();
		if (flag) {
			layoutParams.setMargins(20, 0, 0, 0);// 左上右下
			uac_float_big_ly_layout.setLayoutParams(layoutParams);
			uac_float_big_ly_layout.invalidate();
			SDKUtils.setBackground(rootView, mCustomResourceMgmt.getDrawable("uac_gameassist_left_bg", true, DisplayMetrics.DENSITY_XHIGH));
		} else {
			layoutParams.setMargins(30, 0, 2, 0);// 左上右下
			uac_float_big_ly_layout.setLayoutParams(layoutParams);
			uac_float_big_ly_layout.invalidate();
			SDKUtils.setBackground(rootView, mCustomResourceMgmt.getDrawable("uac_gameassist_right_bg", true, DisplayMetrics.DENSITY_XHIGH));
		}
	}
}
