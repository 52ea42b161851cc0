/*
 * Turns assistant-server message and menu-config responses into stored records and user-visible
 * effects. One process-wide instance, built from the application context, converts pulled Bundles
 * into GameMessage objects and stores them through AssistMsgProvider. It reports arrival, exposure
 * and review back over AssistMsgApi, and may open GameAssistMessageActivity or notify registered
 * refresh listeners. Config responses update the popup, red-dot and floating-window preferences
 * and yield a menu list whose icons download on AsyncTasks. Both handle methods reject result
 * codes other than 0 and 1000 and do their work inside Executor.execute.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.gameassistplug.GameAssistMessageActivity;
import com.zalrelor.uac.android.gameassistplug.GameAssistWindowManager;
import com.zalrelor.uac.android.gameassistplug.provider.AssistMsgProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistMsgHelper {

	private static final String TAG = "AssistMsgHelper";
	
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile AssistMsgHelper assistMsgHelper = null;
	
	private Context context;

	private AssistMsgHelper(Context context) {
		// Keeps the application context so the singleton holds no Activity; the context passed by
		// any later getInstance call is ignored.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * The first, unsynchronized check skips the lock once the instance exists; the second check
	 * inside the lock stops two threads that both saw null from creating two instances.
	 */
	public static AssistMsgHelper getInstance(Context context) {
		if (null == assistMsgHelper) {
			synchronized (AssistMsgHelper.class) {
				if (null == assistMsgHelper) {
					assistMsgHelper = new AssistMsgHelper(context);
				}
			}
		}
		return assistMsgHelper;
	}
	
	/**
	 * Maps one Bundle of string values to a GameMessage for uId, or returns null for a null
	 * bundle. Empty msgType, skip and msgcate fall back to TYPE_DIALOG, 0 and
	 * CONTENT_TYPE_INTEGRATION; non-empty ones go through Integer.parseInt, so text such as "a"
	 * throws NumberFormatException out of the method. Example: msgType "1" and skip "" give
	 * msgtype 1 and skip 0.
	 */
	public GameMessage bundleToMsg(Bundle bundle, String uId){
	    if (null == bundle) {
	        return null;
	    }
	    GameMessage gameMessage = new GameMessage();
	    gameMessage.setuId(uId);
	    if (TextUtils.isEmpty(bundle.getString("msgType"))) {
	        gameMessage.setMsgtype(GameMessage.TYPE_DIALOG);
        } else {
            gameMessage.setMsgtype(Integer.parseInt(bundle.getString("msgType")));
        }
	    gameMessage.setMsgid(bundle.getString("msgId"));
	    if (TextUtils.isEmpty(bundle.getString("skip"))) {
	        gameMessage.setSkip(0);
        } else {
            gameMessage.setSkip(Integer.parseInt(bundle.getString("skip")));
        }
	    gameMessage.setTitle(bundle.getString("title"));
	    gameMessage.setContent(bundle.getString("content"));
	    gameMessage.setStdate(bundle.getString("stDate"));
	    gameMessage.setEndate(bundle.getString("enDate"));
	    gameMessage.setClickurl(bundle.getString("clickUrl"));
	    if (TextUtils.isEmpty(bundle.getString("msgcate"))) {
	        gameMessage.setContentType(GameMessage.CONTENT_TYPE_INTEGRATION);
        } else {
            gameMessage.setContentType(Integer.parseInt(bundle.getString("msgcate")));
        }
	    // Receipt, review and exposure start at 0, so each converted message counts as not yet
	    // reported.
	    gameMessage.setReceipt(0);
	    gameMessage.setReview(0);
	    gameMessage.setExposure(0);
	    gameMessage.setRedeemCode(bundle.getString("redeemCode"));
	    // A "button" key that holds null or empty text keeps the default, like the fields above.
	    if (bundle.containsKey("button") && !TextUtils.isEmpty(bundle.getString("button"))) {
	    	gameMessage.setButton(Integer.parseInt(bundle.getString("button")));
		}
	    
	    // jumpid and jumptype are set only when their keys are present; otherwise the GameMessage
	    // defaults, null and 1, stay.
	    if (bundle.containsKey("jumpid")) {
	    	gameMessage.setJumpId(bundle.getString("jumpid"));
		}
	    
	    if (bundle.containsKey("jumptype")) {
	    	// Read as an int, unlike the string keys above; Bundle.getInt returns 0 when the
	    	// stored value is not an int.
	    	gameMessage.setJumpType(bundle.getInt("jumptype"));
		}
	    
		return gameMessage;
	}
	
	/**
	 * Converts each Bundle in order and drops those that give null; a null list returns null and
	 * an empty one returns an empty list.
	 */
	public List<GameMessage> bundleToMsg(List<Bundle> bundles, String uId){
	    if (null == bundles) {
	        return null;
	    }
	    List<GameMessage> gameMessages = new ArrayList<GameMessage>();
	    GameMessage gameMessage;
	    for(Bundle bundle : bundles){
	        gameMessage = bundleToMsg(bundle, uId);
	        if (null != gameMessage) {
	            gameMessages.add(gameMessage);
            }
	    }
	    return gameMessages;
	}
	
	/**
	 * Accepts only rCode 0 or 1000; any other code is logged and nothing runs. The task first
	 * stores the new messages and reports receipts, then decides on the dialog, then notifies
	 * listeners about unreviewed non-dialog messages.
	 */
	public void handlePullMsg(final int rCode, final List<Bundle> bundles, final String appId, final String uId) {
		if (rCode != 0 && rCode != 1000) {
			LogUtil.e("AssistMsgHelper", "[handlePullMsg] error");
			return;
		}
		Executor.execute(new Runnable() {
			
			@Override
			public void run() {
				List<GameMessage> list = bundleToMsg(bundles, uId);
				if (null != list && list.size() > 0) {
					AssistMsgProvider.get(context).insertMsg(list);
					// The no-receipt query runs after insertMsg, and the id string it returns goes
					// to handleMsgReceipt.
					String msgIds = AssistMsgProvider.get(context).selectMsgNoReceipt();
					handleMsgReceipt(msgIds, appId, uId);
					
				}
				
				
				// Runs even when the pull brought nothing, so the dialog decision rests on the
				// provider's count rather than on this response alone.
				int count = 0;
				count = AssistMsgProvider.get(context).selectMsgCountNoExposure(GameMessage.TYPE_DIALOG, uId);
				boolean isShowMsgDialog = PreferenceUtil.getInstance().getBoolean("popup", true);
				// invoketime holds epoch milliseconds as text. Example: stored 1,000,000 and now
				// 1,090,000 give 90,000 > 60,000, so isTimeOver is true; with no stored value it
				// stays false. Non-numeric text makes Long.parseLong throw inside the task.
				String invokeTimeStr = PreferenceUtil.getInstance().getString("invoketime", null);
				boolean isTimeOver = false;
				if (null != invokeTimeStr) {
					long invokeTime = Long.parseLong(invokeTimeStr);
					long nowTime = System.currentTimeMillis();
					if (nowTime - invokeTime > 60 * 1000) {
						isTimeOver = true;
					} 
				} 
				// The dialog opens only when an unexposed dialog message exists, the popup
				// preference (default true) is on, and 60 seconds have not passed since
				// invoketime.
				if (count > 0 && isShowMsgDialog && !isTimeOver) {
					 Intent intent = new Intent(context, GameAssistMessageActivity.class);
			         // NEW_TASK is required because the start comes from the application context,
			         // not from an Activity.
			         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			         intent.putExtra("appId", appId);
			         intent.putExtra("uid", uId);
			         // The orientation extra is added only in landscape; otherwise the activity
			         // receives none.
			         if (SystemUtils.isScreenLandscape(context)) {
			        	 intent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
			         context.startActivity(intent);
				} else {
					LogUtil.i(TAG, "no new dialog message.");
				}
				
				// Listeners are called from inside this task, and only when unreviewed non-dialog
				// messages exist.
				count = AssistMsgProvider.get(context).selectMsgCountNoReview(GameMessage.TYPE_NO_DIALOG, uId);
				if (count > 0) {
					refrushMsg();
				}
			}
		});
	}

	/**
	 * Reports the arrival of msgIds to the server; only rcode 0 marks them with updateReceipt, and
	 * any other code leaves them unmarked. An empty uId or msgIds, or no network, returns without
	 * a request.
	 */
	public void handleMsgReceipt(final String msgIds, final String appId, final String uId) {
		if (TextUtils.isEmpty(uId)) {
			LogUtil.e(TAG, "[handleMsgReceipt] uId is null.");
			return ;
		}
		if (TextUtils.isEmpty(msgIds)) {
			LogUtil.e(TAG, "[handleMsgReceipt] msgIds is null.");
			return ;
		}
		if (!SystemUtils.isConnectNet(context)) {
			return ;
		}
		AssistMsgApi.get(context).assistMessageReceipt(uId, appId, msgIds, new MsgBasicApi.onAssistMsgListener() {
			
			@Override
			public void onDone(int rcode) {
				if (rcode == 0) {
					AssistMsgProvider.get(context).updateReceipt(msgIds);
				}
			}
		});
	}
	
	
	/**
	 * Reports exposure (exposure 1, review 0) for msgIds of msgType and marks them with
	 * updateExposure whatever rcode comes back. Unlike the receipt and review paths, it sends
	 * without a network check.
	 */
	public void handleMsgExposure(final String msgIds, final int msgType, final String appId, final String uId) {
		if (TextUtils.isEmpty(uId)) {
			LogUtil.e(TAG, "[handleMsgCount] uId is null.");
			return ;
		}
		if (TextUtils.isEmpty(msgIds)) {
			LogUtil.e(TAG, "[handleMsgCount] msgIds is null.");
			return ;
		}
		AssistMsgApi.get(context).assistMessageCount(uId, appId, msgIds, msgType, 1, 0, new MsgBasicApi.onAssistMsgListener() {
			
			@Override
			public void onDone(int rcode) {
				AssistMsgProvider.get(context).updateExposure(msgIds, msgType);
			}
		});
	}
	
	/**
	 * Reports review (exposure 1, review 1) when online; the callback marks the messages reviewed
	 * and then calls deleteOverdueMsg, both whatever rcode comes back.
	 */
	public void handleMsgReview(final String msgIds, final int msgType, final String appId, final String uId) {
		if (TextUtils.isEmpty(uId)) {
			LogUtil.e(TAG, "[handleMsgCount] uId is null.");
			return ;
		}
		if (TextUtils.isEmpty(msgIds)) {
			LogUtil.e(TAG, "[handleMsgCount] msgIds is null.");
			return ;
		}
		if (!SystemUtils.isConnectNet(context)) {
			return ;
		}
		AssistMsgApi.get(context).assistMessageCount(uId, appId, msgIds, msgType, 1, 1, new MsgBasicApi.onAssistMsgListener() {
			
			@Override
			public void onDone(int rcode) {
				AssistMsgProvider.get(context).updateReview(msgIds, msgType);
				AssistMsgProvider.get(context).deleteOverdueMsg();
			}
		});
	}

	/**
	 * Refresh listeners keyed by a caller-chosen type, one per type; a second add with the same
	 * type replaces the first. The map is created on the first add and stays null until then.
	 */
	private Map<String,GameAssistWindowManager.OnMsgRefrushListener> floatViewMap = null;
	
	public void addOnMsgRefrushListener(String type,GameAssistWindowManager.OnMsgRefrushListener onMsgRefrushListener){
		if (floatViewMap == null) {
			floatViewMap = new HashMap<String, GameAssistWindowManager.OnMsgRefrushListener>();
		}
		floatViewMap.put(type, onMsgRefrushListener);
	}
	
	/**
	 * Removing an unknown type, or removing before any add, does nothing.
	 */
	public void removeOnMsgRefrushListener(String type) {
		if (floatViewMap == null || floatViewMap.isEmpty()) {
			return;
		}
		floatViewMap.remove(type);
	}
	
	/**
	 * Calls OnMsgRefrush on every non-null registered listener and does nothing when none are
	 * registered.
	 */
	private void refrushMsg() {
		if (floatViewMap == null || floatViewMap.isEmpty()) {
			return;
		}
		Collection<GameAssistWindowManager.OnMsgRefrushListener> listeners= floatViewMap.values();
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		for(GameAssistWindowManager.OnMsgRefrushListener listener : listeners){
			if (listener == null) {
				continue;
			}
			listener.OnMsgRefrush();
		}
	}
	
	/**
	 * Stores popup and reddots as true for any value except "1". A showwin of "0" stores showwin
	 * true unless userHideShowwin is set, and returns a list. Any other showwin value stores false
	 * and returns null, as does a bundle without showwin.
	 */
	public List<AssistMenu> bundleToMenu(Bundle bundle, String uId){
	    if (null == bundle) {
	        return null;
	    }
	    List<AssistMenu> menu = null;
	    if (bundle.containsKey("popup")) {
	    	boolean popup = bundle.getString("popup").equals("1") ? false : true;
	    	PreferenceUtil.getInstance().putBoolean("popup", popup);
	    }
	    
	    if (bundle.containsKey("reddots")) {
	    	boolean reddots = bundle.getString("reddots").equals("1") ? false : true;
	    	PreferenceUtil.getInstance().putBoolean("reddots", reddots);
	    }
	    
	    if (bundle.containsKey("showwin")) {
	    	boolean showWinconfig = bundle.getString("showwin").equals("0") ? true : false;
	    	if (showWinconfig) {
				boolean userHideShowwin = PreferenceUtil.getInstance().getBoolean("userHideShowwin", false);
				if (!userHideShowwin) {
                	PreferenceUtil.getInstance().putBoolean("showwin", true);
                }
	    		// Created before parsing, so a showwin "0" bundle with absent or blank menus
	    		// yields an empty list rather than null.
	    		menu = new ArrayList<AssistMenu>();
	    		if (bundle.containsKey("menus")) {
					String menuStr = bundle.getString("menus");
					if (!TextUtils.isEmpty(menuStr)) {
						try {
							// Each JSON object becomes one AssistMenu holding only the keys it
							// has. A JSONException, such as one from a non-object element, ends
							// the loop, and the entries added before it stay in the list.
							JSONArray array = new JSONArray(menuStr);
							if (null != array && array.length() > 0) {
								JSONObject object = null;
								for (int i = 0; i < array.length(); i++) {
									object = array.getJSONObject(i);
									if (null != object) {
										AssistMenu config = new AssistMenu();
										if (object.has("menu")) {
											config.setMenu(object.optString("menu"));
										}
										if (object.has("position")) {
											config.setPosition(object.optInt("position"));
										}
										if (object.has("jumppage")) {
											config.setJumpPage(object.optString("jumppage"));
										}
										if (object.has("jumptype")) {
											config.setJumpType(object.optInt("jumptype"));
										}
										if (object.has("jumpid")) {
											config.setJumpId(object.optString("jumpid"));
										}
										// The download is keyed by config.getMenu(), so it depends
										// on the menu name being set above; an object without a
										// menu key passes null.
										if (object.has("icon")) {
											String iconUrl = null;
											iconUrl = object.optString("icon");
											if (!TextUtils.isEmpty(iconUrl)) {
												downloadImage(config.getMenu(), iconUrl);
											} 
										}
										menu.add(config);
									}
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			} else {
				PreferenceUtil.getInstance().putBoolean("showwin", false);
			}
	    	
	    }
		return menu;
	}
	
	/**
	 * Starts a new LoadImageService and AsyncImageTask for each icon; the result reaches the
	 * provider later and is not returned here.
	 */
	private void downloadImage(String menu, String path){
		LoadImageService loadImage = new LoadImageService();
		new AsyncImageTask(loadImage, menu).execute(path);
	}
	
	/**
	 * Fetches one image in doInBackground; onPostExecute runs on the main thread and records the
	 * returned path against the menu name. A null path, including one caused by an exception in
	 * getImageURI, leaves the provider unchanged.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, String> {

		private LoadImageService service = null;

		private String menu;
		public AsyncImageTask(LoadImageService service, String menu) {
            this.menu = menu;
			this.service = service;
		}

		@Override
		protected String  doInBackground(String... params) {
			String imgPath = null;
			try {
				imgPath = service.getImageURI(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
            return imgPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
            if(null != result) {
                AssistMsgProvider.get(context).updateMenuImg(result,menu);
            }
		}
	}
	
	
	/**
	 * Accepts rCode 0 or 1000, like handlePullMsg. In the task, a menu of at least three items is
	 * inserted and sets CoolpadStatUtil.showDefaultMenu to false; a null or shorter list sets it
	 * to true without storing anything. For example, two items are dropped. The preference writes
	 * and icon downloads from bundleToMenu happen in both cases.
	 */
	public void handleConfig(final int rCode, final Bundle bundle, final String appId, final String uId) {
		if (rCode != 0 && rCode != 1000) {
			LogUtil.e("AssistMsgHelper", "[handleConfig] error");
			return;
		}
		Executor.execute(new Runnable() {
			
			@Override
			public void run() {
				List<AssistMenu> menu = bundleToMenu(bundle, uId);
				if (null != menu && menu.size() >= 3) {
					AssistMsgProvider.get(context).insertMenu(menu);
					CoolpadStatUtil.showDefaultMenu = false;
				} else {
					CoolpadStatUtil.showDefaultMenu = true;
				}
			}
		});
	}
	
}
