/*
 * Resolves account requests for a host app against a ticket (TKT) stored per appId and a
 * device-wide default RTKT, choosing between cached credentials, online ticket checks and a full
 * login. The singleton from get() holds one Provider for stored tickets and one WsApi for network
 * checks. Public methods read appId and other keys from the caller's Bundle, may call WsApi
 * asynchronously, and then hand UI work to a LocalClient or SSOClient or start an activity that
 * carries an ActivityResponse. Login results pass through handleLogin4appResult or
 * handleLogin4appNoViewResult, which store the new ticket under appId before answering. Answers
 * built in this class reach the caller's OnResultListener through callbackResult, callbackError or
 * callbackCancel.
 */
package com.zalrelor.uac.android.api.invoker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.api.ResultFutureHandler;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.api.view.InterRnaActivity;
import com.zalrelor.uac.android.common.Config;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.Rcode;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.RTKTEntity;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.GameAssistUtils;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

import java.util.Iterator;
import java.util.Set;

public class TKTResolver {
	// 日志标识
	private static final String TAG = "TKTResolver";
	/**
	 * Single shared instance, created lazily in get() and never reset here.
	 */
	private static TKTResolver resolver = null;
	// 本地保存的provider，根据appId可以查询相应的TKTEntity等
	private Provider provider = null;
	// WS接口，主要用于网络校验等
	private WsApi wsApi = null;

	/**
	 * Private so instances come only from get(), which passes the application context. The
	 * Provider and WsApi are therefore built from a context that outlives any single Activity.
	 */
	private TKTResolver(Context context){
		this.provider = LocalComplexProvider.get(context);
		this.wsApi = WsApi.get(context, null, null);
	}
	
	/**
	 * synchronized so that concurrent first calls create only one instance. Once the instance
	 * exists, the context passed by later calls is ignored.
	 */
	public static synchronized TKTResolver get(Context context){
		if(null == resolver){
			Context appctx = context.getApplicationContext();
			resolver = new TKTResolver(appctx);
		}
		return resolver;
	}
	
	/**
	 * Returns false for every context and bundle. Each method here that branches on it therefore
	 * takes its non-SSO path.
	 */
	public boolean isSSOEnabled(Context mContext,Bundle mBundle){
		return false;
	}

	/**
	 * The non-SSO path hands the listener straight to LocalClient. On the SSO path, when
	 * CPadAccount is absent but coolwind is present, the default RTKT is first checked online:
	 * rcode 0 or 3000 lets the SSO client run and any other code is reported as an error. A
	 * missing or invalid RTKT clears this app's stored TKT and reports 4016. A Throwable thrown
	 * synchronously becomes ErrInfo(2).
	 */
	public void getDefaultAccount(Context mContext, Bundle input, OnResultListener listener){
		// 查询系统保存的帐号属性
		try{
			if(this.isSSOEnabled(mContext, input)){ // 已打开SSO
				SSOClient client = new SSOClient(mContext);
				if(!SystemUtils.checkApkExist(mContext, "com.android.CPadAccount") && SystemUtils.checkApkExist(mContext, "com.android.coolwind")){
					LogUtil.i(TAG,"Invoke getdefaultAccount and SSO enabled # CPadAccount didn't installed");
					String appId = KVUtils.get(input, "appId");
					RTKTEntity mRTKTEntity = this.provider.getDefaultRTKT();
					if(RTKTEntity.valid(mRTKTEntity)){
						this.wsApi.checkTKT(mRTKTEntity.getUID(), "", mRTKTEntity.getRTKT(), appId, new BasicWsApi.OnCommonListener(){
							@Override
							public void onDone(int rcode){
								// rcode 3000 is treated like success here, so the SSO client still
								// runs after that result.
								if(0 != rcode && 3000 != rcode){
									callbackError("", new ErrInfo(rcode), listener);
								}else{
									try {
										client.invoke("getDefaultAccount", input, listener);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}else{
						// With no usable system ticket, the app's own ticket is discarded too, so
						// a later getTKTCached for this appId returns null.
						TKTEntity LocalTktEntity = TKTResolver.this.provider.getTKT(appId);
						if(TKTEntity.valid(LocalTktEntity)){
							TKTResolver.this.provider.removeTKT(appId);
						}
						callbackError("", new ErrInfo(4016), listener);
					}
				}else{
					LogUtil.i(TAG,"Invoke getdefaultAccount and SSO enabled # CPadAccount installed");
					client.invoke("getDefaultAccount", input, listener);
				}
			}else{ // 未打开SSO
				LogUtil.i(TAG,"Invoke getdefaultAccount and SSO didn't enabled");
				LocalClient client = new LocalClient(mContext);
				client.invoke("getDefaultAccount", input, listener);
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] get default account failed(Throwable)", e);
			callbackError("getDefaultAccount", new ErrInfo(2), listener);
		}
	}
	
	/**
	 * Reads only the stored ticket, with no network check. A missing or invalid ticket is reported
	 * as a null result rather than an error, so listeners must null-check the bundle.
	 */
	public void getTKTCached(Context mContext, Bundle input, OnResultListener listener){
		String appId = KVUtils.get(input, "appId");
		TKTEntity entity = this.provider.getTKT(appId);
		if(TKTEntity.valid(entity)){
			Bundle bundle = new Bundle();
			KVUtils.put(bundle, "uid", entity.getUID());
			KVUtils.put(bundle, "tkt", entity.getTKT());
			KVUtils.put(bundle, "loginsource", entity.getLoginSource());
			KVUtils.put(bundle, "username", entity.getACCOUNT());
			KVUtils.put(bundle, "inputaccount", entity.getInputAccount());
			callbackResult("getTKTCached", bundle, listener);
		}else{
			callbackResult("getTKTCached", null, listener);
		}
	}
	
	/**
	 * Picks the login path from loginType, which defaults to "system". "new" forces a fresh login,
	 * the user-choice value may show a dialog, and any other value first tries the stored ticket.
	 * Example: loginType absent, valid TKT stored, no verification code requested: checkTKT runs,
	 * and rcode 0 returns the stored uid, tkt and account with rcode 0 and no login screen.
	 */
	public void login(Activity mActivity, Bundle input, OnResultListener listener){
		// 打开平台用户登陆界面
		if(isSwitchAccount(input)){
			// loginType is written into the caller's own Bundle, which doLogin4app then forwards
			// to the client.
			KVUtils.put(input, "loginType", "new");
			this.doLogin4app(mActivity, input, listener);
		}else if(this.isUserChoice(input)){
			String appid = KVUtils.get(input,"appId");

			RTKTEntity mRTKTEntity = this.provider.getDefaultRTKT();
			TKTEntity mTKTEntity = this.provider.getTKT(appid);
			// A valid app ticket already exists, so the choice dialog is skipped and the system
			// account is used directly.
			if(mTKTEntity != null && TKTEntity.valid(mTKTEntity)){
				KVUtils.put(input, "loginType", "system");
				this.doLogin4app(mActivity, input, listener);
			}else if(mRTKTEntity != null && RTKTEntity.valid(mRTKTEntity)){
				this.getAppInfo4doUserChoiceAccount(mActivity, input, mRTKTEntity, listener);
			}else{
				KVUtils.put(input, "loginType", "system");
				this.doLogin4app(mActivity, input, listener);
			}
			
		}else{
			String appId = KVUtils.get(input, "appId");
			TKTEntity entity = this.provider.getTKT(appId);
			this.provider.getDefaultRTKT();
			SystemUtils.checkSsoEnable(mActivity,input);
			// A verification-code request forces the login screen even when a valid ticket is
			// stored.
			if( ValidUtils.isRequestVerificationCode() || !TKTEntity.valid(entity)){
				this.doLogin4app(mActivity, input, listener);
			}else{
				final String uid = entity.getUID();
				final String tkt = entity.getTKT();
				final String account = entity.getACCOUNT();
				final String loginsource = entity.getLoginSource();
				final String inputaccount = entity.getInputAccount();
				final String prefix = "[uid:" + uid + "][loginsource:" + loginsource +"][inputaccount:" + inputaccount + "][appId:" + appId + "]";
				wsApi.checkTKT(uid, account, tkt, appId, new BasicWsApi.OnCommonListener(){
					@Override
					public void onDone(int rcode){
						LogUtil.i(TAG, prefix + " check tkt callback(" + rcode + ")");
						if(0 == rcode){
							Bundle bundle = new Bundle();
							KVUtils.put(bundle, "uid", uid);
							KVUtils.put(bundle, "tkt", tkt);
							KVUtils.put(bundle, "username", account);
							KVUtils.put(bundle, "loginsource", loginsource);
							KVUtils.put(bundle, "inputaccount", inputaccount);
							KVUtils.put(bundle, "rcode", 0);
							
							callbackResult(prefix, bundle, listener);
						}else if(Rcode.isNeedRelogin(rcode)||Rcode.isUnbind(rcode)){
							KVUtils.put(input, "loginType", "new");
							doLogin4app(mActivity, input, listener);
						}else if(3000 == rcode){
							callbackError(prefix, new ErrInfo(3000), listener);
						}else{
							// Other failures reopen login with loginType left as the caller set
							// it.
							doLogin4app(mActivity, input, listener);
						}
					}
				});
			}
		}
	}	
	
	/**
	 * Uses the two-argument builder with the device-default light theme. Any Throwable from it is
	 * logged and null is returned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected AlertDialog.Builder buildAlertDialog(Activity mActivity){
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } catch (Throwable e) {
            LogUtil.w(TAG, "build alert dialog failed(Throwable): " + e.getMessage());
        }
        return builder;
    }
	
	/**
	 * Builds and shows a two-button dialog at once. Its only caller, doUserChoiceAccount, reaches
	 * it through a post to the main looper. A null builder throws here, and that caller's catch
	 * turns the exception into ErrInfo(2).
	 */
	private void createDialog(Activity mActivity,String title,String msg,String negativeStr,String positiveStr,DialogInterface.OnClickListener mNegativeClick,DialogInterface.OnClickListener mPositiveClick){
		AlertDialog.Builder builder =buildAlertDialog(mActivity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(negativeStr, mNegativeClick);
		builder.setPositiveButton(positiveStr, mPositiveClick);
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	/**
	 * Fetches the app's display name over the network. On rcode 0 with a bundle, it stores the
	 * name as appname in input and opens the choice dialog. Any other outcome reports
	 * ErrInfo(3000), whatever the server code was.
	 */
	private void getAppInfo4doUserChoiceAccount(final Activity mActivity, final Bundle input, final RTKTEntity entity, final OnResultListener listener){
		final String appId = KVUtils.get(input, "appId");
		final String prefix = "[appId:"+ appId + "]";			
		wsApi.getAppInfo(appId, new BasicWsApi.OnBundleListener(){
			@Override
			public void onDone(int rcode, Bundle bundle){	
				LogUtil.d(TAG, prefix + "[rcode:" + rcode + "][bundle:" + bundle + "] get appInfo 4 UserChoiceAccount dialog");
				if(rcode == 0 && bundle != null){	
					String appname = KVUtils.get(bundle, "appname");
					KVUtils.put(input, "appname", appname);
					// onDone may run off the UI thread, so the dialog step is posted to the main
					// looper, where showing a dialog is allowed.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						@Override
						public void run(){
							LogUtil.d(TAG, "create UserChoiceAccount dialog");
							doUserChoiceAccount(mActivity, input, entity, listener);
						}
					});

				}else{
					callbackError("getAppInfo4doUserChoiceAccount", new ErrInfo(3000), listener);
				}
			}		
		});
	}
	
	/**
	 * Asks whether to keep the device's account or log in with a new one. The negative button
	 * ("use new") sets loginType to "new" and the positive button ("use old") sets "system"; both
	 * then call doLogin4app with the same input and listener.
	 */
	private void doUserChoiceAccount(final Activity mActivity, final Bundle input, final RTKTEntity entity, final OnResultListener listener){
		String uid = entity.getUID();
		String account = entity.getUser();
		String loginsource = entity.getLoginSource();
		String inputaccount = entity.getInputAccount();
		String appId = KVUtils.get(input, "appId");
		String appName = KVUtils.get(input, "appname","");
		final String prefix = "[uid:"+ uid + "][account:" + account + "][loginsource:" + loginsource + "][appName:"+ appName +"]" + "[appId:"+ appId + "]";	
		// The message template receives the localized name of the login source, the account as
		// typed, and the app name, which is an empty string when getAppInfo supplied none.
		String msg = L10NString.getString("umgr_change_account_msg", L10NString.getString(loginsource), inputaccount,appName);
		
		try {
			createDialog(mActivity, L10NString.getString("umgr_change_account_tip"), msg, L10NString.getString("umgr_change_use_new"), L10NString.getString("umgr_change_use_old"), 
					new DialogInterface.OnClickListener(){		
						@Override
						public void onClick(DialogInterface dialog,int which){
							LogUtil.d(TAG, prefix + "login New Account");
							dialog.dismiss();
							KVUtils.put(input, "loginType", "new");
							doLogin4app(mActivity, input, listener);
						}
				},new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtil.d(TAG, prefix + "login System Account");
							dialog.dismiss();
							KVUtils.put(input, "loginType", "system");
							doLogin4app(mActivity, input, listener);
						}
					});
				  
			}catch(Exception e){
				LogUtil.e(TAG, prefix + " user choice account (Exception)", e);
				callbackError(prefix, new ErrInfo(2), listener);
			}
	}
	
	/**
	 * Compares loginType, which defaults to "system", with the literal "uesr". Only that exact
	 * value selects the choice-dialog path.
	 */
	private boolean isUserChoice(Bundle input){
		String loginType = KVUtils.get(input, "loginType", "system");
		return TextUtils.equals(loginType, "uesr");
	}
	
	/**
	 * Returns stored credentials merged with cached user info for this appId, without any network
	 * call. No valid ticket gives a null result. The ticket's uid is also written into the
	 * caller's input.
	 */
	public void getLocalAccountInfo(Context mContext, Bundle input, ResultFutureHandler listener){
		// 获取本地保存的open Id
		String appId = KVUtils.get(input, "appId");
		TKTEntity entity = this.provider.getTKT(appId);
		if(TKTEntity.valid(entity)){
			KVUtils.put(input, "uid", entity.getUID());
			Bundle userinfo = this.provider.getUserInfo(entity.getUID());
			this.handleGetUserInfo("getLocalAccountInfo", input, userinfo, entity, listener);
		}else{
			// The label passed here is used only in log output.
			this.callbackResult("getSystemAccountInfo", null, listener);
		}
	}
	
	/**
	 * Without SSO, it answers from the app's own ticket if one is stored. With SSO, the app ticket
	 * is used only when its uid equals the uid of the default RTKT; otherwise the app ticket is
	 * removed and null is returned. Example: local uid "a" and system uid "b" do not match, so the
	 * ticket for appId is removed and the result is null.
	 */
	public void getSystemAccountInfo(Context mContext, Bundle input, ResultFutureHandler listener){
		// 获取系统保存的open Id
		boolean isSSO = this.isSSOEnabled(mContext, input);
		String appId = KVUtils.get(input, "appId");
		TKTEntity entity = this.provider.getTKT(appId);
		RTKTEntity mRTKTEntity = this.provider.getDefaultRTKT();
		// Empty strings stand for "no valid ticket", so the comparisons below never see null.
		String localUid = "";
		String systemUid = "";
		if(entity != null && TKTEntity.valid(entity)){
			localUid = entity.getUID();
		}
		if(mRTKTEntity != null && RTKTEntity.valid(mRTKTEntity)){
			systemUid = mRTKTEntity.getUID();
		}
		final String prefix = "getSystemAccountInfo [localUid:"+ localUid + "][systemUid" + systemUid +"][appId" + appId + "]";
		if(!isSSO){
			// SSO未开启，且CP本地已经登录的情况下，继续获取OpenID
			if(!TextUtils.isEmpty(localUid)){	
				LogUtil.d(TAG, prefix + "SSO enable false && logined");
				KVUtils.put(input, "uid", entity.getUID());
				Bundle userinfo = this.provider.getUserInfo(entity.getUID());
				this.handleGetUserInfo("getLocalAccountInfo", input, userinfo, entity, listener);
			}else{
				LogUtil.w(TAG, prefix + "SSO unable && unlogined");
				this.callbackResult("getSystemAccountInfo", null, listener);
			}
		}else{
			// Requiring systemUid to be non-empty stops two empty uids from counting as a match.
			if(!TextUtils.isEmpty(systemUid) && TextUtils.equals(localUid, systemUid)){
				LogUtil.d(TAG, prefix + "SSO enable && systemAccount equal LocalAccount");
				KVUtils.put(input, "uid", mRTKTEntity.getUID());
				Bundle userinfo = this.provider.getUserInfo(entity.getUID());
				this.handleGetUserInfo("getLocalAccountInfo", input, userinfo, entity, listener);
			}else{
				LogUtil.w(TAG, prefix + "SSO enable && systemAccount not equal LocalAccount");
				this.provider.removeTKT(appId);
				this.callbackResult("getSystemAccountInfo", null, listener);
			}
		}
	}
	
	/**
	 * Starts from the ticket's fields, with openId set to the same value as uid, then copies in
	 * every key from the user-info bundle. A null user-info bundle leaves only the ticket fields.
	 */
	private void handleGetUserInfo(String prefix,Bundle input,Bundle result,TKTEntity entity, OnResultListener listener){
		Bundle resultBundle =new Bundle();
		KVUtils.put(resultBundle, "uid", entity.getUID());
		KVUtils.put(resultBundle, "openId", entity.getUID());
		KVUtils.put(resultBundle, "tkt", entity.getTKT());
		KVUtils.put(resultBundle, "loginsource", entity.getLoginSource());
		KVUtils.put(resultBundle, "username", entity.getACCOUNT());
		KVUtils.put(resultBundle, "inputaccount", entity.getInputAccount());
		if(result != null){
			Set<String> mResultKeySet=result.keySet();
			Iterator<String> mResultKeySetIt=mResultKeySet.iterator();
			while(mResultKeySetIt.hasNext()){	
				KVUtils.put(resultBundle, result, mResultKeySetIt.next());
			}	
		}
		if(null != listener){
			this.callbackResult(prefix, resultBundle, listener);
		}
	}
	
	/**
	 * Opens login directly with the input as given. No stored ticket is consulted and loginType is
	 * not changed.
	 */
	public void relogin(Context mContext, Bundle input, OnResultListener listener){
		// 平台登陆界面重新登陆
		this.doLogin4app(mContext, input, listener);
	}
	
	/**
	 * isSSOEnabled returns false, so this ends in login().
	 */
	public void loginBySystem(Activity mActivity,Bundle input, OnResultListener listener){
		String appId = KVUtils.get(input, "appId");
		// SSO打开时重新登录，SSO没打开则走普通登录流程
		String prefix = "[appId:" + appId + "]";
		if(this.isSSOEnabled(mActivity, input)){
			LogUtil.d(TAG, prefix + "sso enable InvokeDispatcher relogin");
			this.relogin(mActivity, input, listener);
		}else{
			LogUtil.d(TAG, prefix + "sso unable InvokeDispatcher login");
			this.login(mActivity, input, listener);
		}
	}
	
	/**
	 * authenticateType selects the check: "pwd" verifies a password, "accessToken" verifies openId
	 * plus token, and any other value, including none, verifies the ticket supplied in input. On
	 * failure each path reports the server rcode as ErrInfo.
	 */
	public void authenticate(Context mContext, Bundle input, OnResultListener listener){
		String appId = KVUtils.get(input, "appId");
		// 认证类型
		String authenticateType = KVUtils.get(input, "authenticateType");
		String uid = KVUtils.get(input, "uid");
		String account = KVUtils.get(input, "username");
		String tkt = KVUtils.get(input, "tkt");
		// 登陆源，自己登陆、第三方登录
		String loginsource = KVUtils.get(input, "loginsource");
		
		if(TextUtils.equals(authenticateType, "pwd")){
			// Missing credentials in input are filled from the app's stored ticket. All four
			// values are then taken from the ticket, even those the caller supplied.
			if(TextUtils.isEmpty(uid,account,tkt,loginsource)){
				TKTEntity entity =this.provider.getTKT(appId);		
				if(entity != null){
					uid = entity.getUID();
					account = entity.getACCOUNT();
					tkt = entity.getTKT();
					loginsource = entity.getLoginSource();
				}else{
					LogUtil.w(TAG, "provider get tkt is null.");
				}
			}
			
			// 验证密码
			String pwd = KVUtils.get(input, "password");
			// Built before the default below, so logs show the login source as received.
			final String prefix = "[uid:" + uid + "][account:" + account + "][loginsource:" + loginsource +"]" + "[appId:" + appId + "]";
			// 只有自己的平台才能登陆自己的平台验证密码
			if( TextUtils.isEmpty(loginsource)||TextUtils.isEmpty(loginsource.trim())){
				loginsource = "coolpad";
			}
			// Only own-platform accounts can be password-checked. Any other source gets
			// ErrInfo(4011) without a network call.
			if(TextUtils.equals(loginsource, "coolpad")){
				this.wsApi.checkPassword(uid, account, pwd, appId, new BasicWsApi.OnCommonListener(){
					@Override
					public void onDone(int rcode){
						LogUtil.i(TAG, prefix + " check password callback(" + rcode + ")");
						if(0 == rcode){
							// Success hands the caller's own input bundle back to the listener.
							callbackResult(prefix,input, listener);
						}else{
							callbackError(prefix, new ErrInfo(rcode), listener);
						}
					}
				});
			}else{
				// 第三方登录的帐号不能在本平台验证密码
				LogUtil.e(TAG, prefix + " check  password error (loginsource invalid)");
				callbackError(prefix, new ErrInfo(4011), listener);
			}
		}else if(TextUtils.equals(authenticateType, "accessToken")){
			// 验证TOKEN
			String access_token = KVUtils.get(input, "accessToken");
			String openid = KVUtils.get(input,"openId");
			// uid appears only in log text; the check itself sends openId and accessToken.
			final String prefix = "[uid:" + uid + "][appId:" + appId + "]";
			this.wsApi.checkToken(openid, access_token, appId, new BasicWsApi.OnCommonListener(){
				@Override
				public void onDone(int rcode){
					LogUtil.i(TAG, prefix + " check token callback(" + rcode + ")");
					if(0 == rcode){
						callbackResult(prefix,input, listener);
					}else{
						callbackError(prefix, new ErrInfo(rcode), listener);
					}
				}				
			});
		}else{
			// 默认tkt验证类型
			String inputUid = KVUtils.get(input, "uid");
			final String prefix = "[uid:" + inputUid + "][account:" + account + "][appId:" + appId + "]";
			this.wsApi.checkTKT(inputUid, account, tkt, appId, new BasicWsApi.OnCommonListener(){
				@Override
				public void onDone(int rcode){
					LogUtil.i(TAG, prefix + " check tkt callback(" + rcode + ")");
					if(0 == rcode){
						Bundle bundle = new Bundle();
						KVUtils.put(bundle, "rcode", 0);
						callbackResult(prefix, bundle, listener);
					}else{
						callbackError(prefix, new ErrInfo(rcode), listener);
					}
				}
			});
		}
	}
	
	/**
	 * Always goes through LocalClient. Results, errors and cancel from the client come back
	 * through BasicResultHandler with the "logout" label.
	 */
	public void logout(Context mContext, Bundle input, OnResultListener listener){
		try{
			// 直接调用LocalClient登出，不判断SSO是否打开
			LocalClient client = new LocalClient(mContext);
			client.invoke("logout", input, new BasicResultHandler("logout", listener));
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] logout failed(Throwable)", e);
			this.callbackError("logout", new ErrInfo(2), listener);
		}
	}
	
	/**
	 * input gets key_app_package_name only on the SSO path.
	 */
	public void showUserInfo(Context mContext, Bundle input, OnResultListener listener){
		try{
			if(this.isSSOEnabled(mContext, input)){
				input.putString("key_app_package_name", mContext.getPackageName());
				SSOClient client = new SSOClient(mContext);
				client.invoke("showUserInfo", input, new BasicResultHandler("showUserInfo", listener));
			}else{
				LocalClient client = new LocalClient(mContext);
				client.invoke("showUserInfo", input, new BasicResultHandler("showUserInfo", listener));
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] show user info failed(Throwable)", e);
			this.callbackError("showUserInfo", new ErrInfo(2), listener);
		}
	}
	
	public void showUpgrade(Context mContext, Bundle input, OnResultListener listener){
		try{
			if(this.isSSOEnabled(mContext, input)){
				SSOClient client = new SSOClient(mContext);
				client.invoke("showUpgrade", input, new BasicResultHandler("showUpgrade", listener));
			}else{
				LocalClient client = new LocalClient(mContext);
				client.invoke("showUpgrade", input, new BasicResultHandler("showUpgrade", listener));
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] show upgrade failed(Throwable)", e);
			this.callbackError("showUpgrade", new ErrInfo(2), listener);
		}
	}
	
	/**
	 * Both paths replace the client's result handling with handleLogin4appResult, so a successful
	 * login is stored under appId before the listener hears of it. The SSO path adds the package
	 * name to input. The local path copies appId from input into the result bundle first. A
	 * synchronous Throwable becomes ErrInfo(2).
	 */
	private void doLogin4app(Context context, Bundle input, OnResultListener listener){
		try{
			if(this.isSSOEnabled(context, input)){
				SSOClient client = new SSOClient(context);
				input.putString("key_app_package_name", context.getPackageName());
				client.invoke("login4app", input, new BasicResultHandler("login4app", listener){
					@Override
					protected void handleResult(Bundle bundle){
						TKTResolver.this.handleLogin4appResult("login4app", input, bundle, listener);
					}				
				});
			}else{
				LocalClient client = new LocalClient(context);
				client.invoke("login4app", input, new BasicResultHandler("login4app", listener){
					@Override
					protected void handleResult(Bundle bundle){
						KVUtils.put(bundle, input, "appId");
						TKTResolver.this.handleLogin4appResult("login4app", input, bundle, listener);
					}
				});
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] login4app failed(Throwable)", e);
			this.callbackError("login4app", new ErrInfo(2), listener);
		}	
	}
	
	/**
	 * Saves the returned ticket and answers with its fields. An invalid ticket gives 4013, a valid
	 * one is stored under appId, and a failed store gives 5003. Example: valid ticket but putTKT
	 * returns false gives rcode 5003, so an error is sent and no login time is saved.
	 */
	private void handleLogin4appResult(String prefix, Bundle input, Bundle bundle, OnResultListener listener){
		// 登陆回调，更新本地保存TKT
		int rcode = 1;
		String uid = KVUtils.get(bundle, "uid");
		String tkt = KVUtils.get(bundle, "tkt");
		String account = KVUtils.get(bundle, "username");
		String loginsource = KVUtils.get(bundle, "loginsource");
		String inputaccount = KVUtils.get(bundle, "inputaccount");
		TKTEntity entity = new TKTEntity(uid, tkt, account, loginsource, inputaccount);
		

		if(!TKTEntity.valid(entity)){
			LogUtil.e(TAG, "[entity:" + entity + "] invalid login result(tkt)");
			rcode = 4013;
		}else{
			String appId = KVUtils.get(input, "appId");
			boolean result = this.provider.putTKT(appId, entity);
			rcode = result?0:5003;
			LogUtil.d(TAG, "[entity:" + entity + "] handleLogin4appResult put to sql (rcode):" + rcode);
		}
			
		// Built from the entity in every case, but delivered only when rcode is 0.
		Bundle result = new Bundle();
		KVUtils.put(result, "uid", entity.getUID());
		KVUtils.put(result, "openId", entity.getUID());
		KVUtils.put(result, "tkt", entity.getTKT());
		KVUtils.put(result, "loginsource", entity.getLoginSource());
		KVUtils.put(result, "username", entity.getACCOUNT());
		KVUtils.put(result, "inputaccount", entity.getInputAccount());
		
		// The two flags are forwarded only when true; absent or false leaves them out of the
		// result.
		if(KVUtils.getBoolean(bundle, "bind_idcard", false)){
			KVUtils.put(result, "bind_idcard", true);
		}
		if(KVUtils.getBoolean(bundle, "skipCertificationScreen", false)){
			KVUtils.put(result, "skipCertificationScreen", true);
		}
		
		if(0 == rcode){
			// Login time is recorded only after a valid ticket has been stored.
			ValidUtils.saveLoginTime();
			this.callbackResult(prefix, result, listener);
		}else{
			this.callbackError(prefix, new ErrInfo(rcode), listener);
		}
		// Runs after the listener has been called, on success and failure alike.
		CoolpadStatUtil.UserAccount = account;
	}
	
	/**
	 * Uses the same storage rules and codes as handleLogin4appResult, but does not record login
	 * time or set the statistics account. The result copies openId, tkt, username and inputaccount
	 * from the raw client bundle after setting uid and openId from uid.
	 */
	private void handleLogin4appNoViewResult(String prefix, Bundle input, Bundle bundle, OnResultListener listener){
		int rcode = 1;
		String uid = KVUtils.get(bundle, "uid");
		String tkt = KVUtils.get(bundle, "tkt");
		String account = KVUtils.get(bundle, "username");
		String loginsource = KVUtils.get(bundle, "loginsource");
		String inputaccount = KVUtils.get(bundle, "inputaccount");
		TKTEntity entity = new TKTEntity(uid, tkt, account, loginsource, inputaccount);

		if(!TKTEntity.valid(entity)){
			LogUtil.e(TAG, "[tkt:" + entity + "] invalid login4appNoView result(tkt)");
			rcode = 4013;
		}else{
			String appId = KVUtils.get(input, "appId");
			boolean result = this.provider.putTKT(appId, entity);
			rcode = result?0:5003;
			LogUtil.d(TAG, "[entity:" + entity + "] login4appNoView put to sql (rcode):" + rcode);
		}
		Bundle result = new Bundle();
		KVUtils.put(result, "uid", uid);
		KVUtils.put(result, "openId", uid);
		KVUtils.put(result,bundle,"openId");
		KVUtils.put(result,bundle,"tkt");
		KVUtils.put(result,bundle,"username");
		KVUtils.put(result,bundle,"inputaccount");
		
		if(0 == rcode){
			this.callbackResult(prefix, result, listener);
		}else{
			this.callbackError(prefix, new ErrInfo(rcode), listener);
		}
	}
	
	/**
	 * loginType defaults to "system", so only an explicit "new" counts as switching account.
	 */
	private boolean isSwitchAccount(Bundle input){
		String loginType = KVUtils.get(input, "loginType", "system");
		return TextUtils.equals(loginType, "new");
	}
	
	/**
	 * Any failure while reading the SSO client version counts as unsupported.
	 */
	@SuppressWarnings("unused")
	private boolean isSSOSupported(Context context, int versionRequired){
		try{
			SSOClient client = new SSOClient(context);
			int version = client.version();
			if(version >= versionRequired){
				LogUtil.d(TAG, "[version:" + version + "] >= [versionRequired:" + versionRequired + "] sso api supported ...");
				return true;
			}else{
				LogUtil.i(TAG, "[version:" + version + "] < [versionRequired:" + versionRequired + "] sso api unsupported  ...");
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[versionRequired:" + versionRequired + "] get version failed(Throwable): " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Adapts a client's callbacks to the caller's listener, using context as both log label and
	 * callback prefix. handleResult is the hook that subclasses override. Any Throwable it throws
	 * is reported as ErrInfo(2) rather than escaping into the client.
	 */
	private class BasicResultHandler implements OnResultListener{
		private OnResultListener listener = null;
		private String context = null;
		
		public BasicResultHandler(String context, OnResultListener listener){
			this.context = context;
			this.listener = listener;
		}
		@Override
		public void onResult(Bundle bundle){
			try{
				this.handleResult(bundle);
			}catch(Throwable e){
				LogUtil.e(TAG, this.context + " handle result failed(Throwable)", e);
				TKTResolver.this.callbackError(this.context, new ErrInfo(2), this.listener);
			}
		}
		@Override
		public void onCancel(){
			LogUtil.i(TAG, this.context + " on cancel ...");
			TKTResolver.this.callbackCancel(this.context, this.listener);
		}
		@Override
		public void onError(ErrInfo error){
			LogUtil.e(TAG, this.context + " on error(" + error + ") ...");
			TKTResolver.this.callbackError(this.context, error, this.listener);
		}
		/**
		 * Default behaviour: forward the bundle unchanged.
		 */
		protected void handleResult(Bundle bundle){
			LogUtil.d(TAG, this.context + " nothing to do on handle result ...");
			TKTResolver.this.callbackResult(this.context, bundle, this.listener);
		}
	}
	
	/**
	 * Binder stub carried in an Intent, wrapped in ActivityResponse, so that a started activity
	 * can report back. Each call is forwarded through the callback helpers with an empty prefix.
	 * Errors arrive as a code and message and are wrapped in ErrInfo.
	 */
	private class BasicActivityResponse extends IActivityResponse.Stub{
		private OnResultListener listener = null;
		
		public BasicActivityResponse(OnResultListener listener){
			this.listener = listener;
		}
		@Override
		public void onResult(Bundle value){
			TKTResolver.this.callbackResult("", value, this.listener);
		}
		@Override
		public void onError(int error, String message){
			TKTResolver.this.callbackError("", new ErrInfo(error, message), this.listener);
		}
		@Override
		public void onCancel(){
			TKTResolver.this.callbackCancel("", this.listener);
		}
	}
	
	/**
	 * The three callback helpers share one rule: a null listener is skipped, and a Throwable from
	 * the listener is logged and not rethrown. It therefore cannot escape into the network, binder
	 * or dialog code that called them.
	 */
	private void callbackResult(String prefix, Bundle data, OnResultListener listener){
		try{
			if(null != listener){
				listener.onResult(data);
			}
		}catch(Throwable e){
			LogUtil.e(TAG, prefix + "[data:" + data + "] callback result failed(Throwable)", e);
		}
	}
	
	private void callbackError(String prefix, ErrInfo errInfo, OnResultListener listener){
		try{
			if(null != listener){
				listener.onError(errInfo);
			}
		}catch(Throwable e){
			LogUtil.e(TAG, prefix + "[errInfo:" + errInfo + "] callback error failed(Throwable)", e);
		}
	}
	
	private void callbackCancel(String prefix, OnResultListener listener){
		try{
			if(null != listener){
				listener.onCancel();
			}
		}catch(Throwable e){
			LogUtil.e(TAG, prefix + " callback cancel failed(Throwable)", e);
		}
	}
	
	/**
	 * Same SSO/local dispatch as showUpgrade, with the listener wrapped in BasicResultHandler.
	 */
	public void showOnlineDeviceInfo(Context context, Bundle input, ResultFutureHandler listener){
		try{
			if(this.isSSOEnabled(context, input)){
				SSOClient client = new SSOClient(context);
				client.invoke("showOnlineDeviceInfo", input, new BasicResultHandler("showOnlineDeviceInfo", listener));
			}else{
				LocalClient client = new LocalClient(context);
				client.invoke("showOnlineDeviceInfo", input, new BasicResultHandler("showOnlineDeviceInfo", listener));
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] show show Online Device Info  failed(Throwable)", e);
			this.callbackError("showOnlineDeviceInfo", new ErrInfo(2), listener);
		}
	}
	
	/**
	 * A non-zero checkTKT code is not reported; it falls through to login4appNoView, and only that
	 * login's outcome reaches the caller.
	 */
	public void authenticateAccount(final Context context, final Bundle input, final ResultFutureHandler listener){
		// 验证tkt，tkt为空或无效则跳转到函数login4appNoView
		String appId = KVUtils.get(input, "appId");
		TKTEntity entity = this.provider.getTKT(appId);
		if(TKTEntity.valid(entity)){
			final String uid = entity.getUID();
			final String tkt = entity.getTKT();
			final String account = entity.getACCOUNT();
			final String prefix = "[uid:" + uid + "][appId:" + appId + "]";
			wsApi.checkTKT(uid, account, tkt, appId, new BasicWsApi.OnCommonListener(){
				@Override
				public void onDone(int rcode){
					LogUtil.i(TAG, prefix + " check tkt callback(" + rcode + ")");
					if(0 == rcode){
						Bundle bundle = new Bundle();
						// The success bundle carries only rcode 0, not the ticket fields.
						KVUtils.put(bundle, "rcode", 0);
						callbackResult(prefix, bundle, listener);
					}else{
						TKTResolver.this.login4appNoView(context, input, listener);
					}		
				}			
			});
		}else{
			this.login4appNoView(context, input, listener);
		}
	}
	
	/**
	 * Both branches route the client result to handleLogin4appNoViewResult.
	 */
	private void login4appNoView(Context mContext, Bundle input, ResultFutureHandler listener){
		try{
			if(this.isSSOEnabled(mContext, input)){
				SSOClient client = new SSOClient(mContext);
				client.invoke("login4appNoView", input, new BasicResultHandler("login4appNoView", listener){
					@Override
					protected void handleResult(Bundle bundle){
						TKTResolver.this.handleLogin4appNoViewResult("login4appNoView", input, bundle, listener);
					}		
				});
			}else{
				LocalClient client = new LocalClient(mContext);
				client.invoke("login4appNoView", input, new BasicResultHandler("login4appNoView", listener){
					@Override
					protected void handleResult(Bundle bundle){
						TKTResolver.this.handleLogin4appNoViewResult("login4appNoView", input, bundle, listener);
					}
				});
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] login4appNoView failed(Throwable)", e);
			this.callbackError("login4appNoView", new ErrInfo(2), listener);
		}		
	}
	
	public void checkSystemAccountPwd(Activity mActivity,Bundle input, ResultFutureHandler listener){
		// 检验系统保存的帐号属性中的密码	
		try{
			if(this.isSSOEnabled(mActivity, input)){		
				doCheckSystemAccountPwd(mActivity,input, listener);
			}else{
				LocalClient client = new LocalClient(mActivity);
				client.invoke("checkSystemAccountPwd", input, new BasicResultHandler("checkSystemAccountPwd", listener));
			}
		}catch(Throwable e){
			LogUtil.e(TAG, "[input:" + input + "] check System Account Pwd failed(Throwable)", e);
			this.callbackError("checkSystemAccountPwd", new ErrInfo(2), listener);
		}
	}
	
	/**
	 * Public, so it can also be called directly. It checks only for a null default RTKT, reported
	 * as 4016, and not the ticket's validity.
	 */
	public void doCheckSystemAccountPwd(final Activity mActivity,final  Bundle input, final ResultFutureHandler listener){
		// 检验系统保存的帐号属性中的密码
		RTKTEntity entity = this.provider.getDefaultRTKT();	
		if(null == entity){
			this.callbackError("", new ErrInfo(4016), listener);
		}else{
			final String uid = entity.getUID();
			final String account = entity.getUser();
			final String appId = KVUtils.get(input, "appId");
			final String prefix = "[uid:" + uid + "][account:" + account + "][appId:" + appId + "]";
			
			try{
				// Targets an explicit component in the package from Config.getUacPkgName, with the
				// AUTHENTICATE action. It starts from the caller's Activity, so no new-task flag
				// is set.
				Intent i = new Intent();

				i.setClassName(Config.getUacPkgName(), "com.zalrelor.uac.android.view.login.AuthenticateActivity");
				i.setAction("com.zalrelor.uac.AUTHENTICATE");
				KVUtils.put(i, input, "screenOrientation");
				KVUtils.put(i, input, "from");
				KVUtils.put(i, "appId", appId);
				KVUtils.put(i, "support_finger_this", false);
				KVUtils.put(i, "uid", uid);
				KVUtils.put(i, "username", account);
				// The outcome comes back through this ActivityResponse rather than
				// onActivityResult. Only onResult is overridden, to log with the prefix; errors
				// and cancel use the base class.
				i.putExtra("activityResponse", new ActivityResponse(new BasicActivityResponse(listener){
					@Override
					public void onResult(Bundle result){
						callbackResult(prefix, result, listener);
					}
				}));
				mActivity.startActivity(i);
			}catch(Exception e){
				LogUtil.e(TAG, prefix + " authenticate for login4app failed(Exception)", e);
				this.callbackError(prefix, new ErrInfo(2), listener);
			}
		}	
	}
	
	/**
	 * With the user-choice loginType, the same three-way choice as in login() applies. Otherwise
	 * loginType is forced to "system" before login(), so that call skips both the switch and
	 * choice branches and starts from the stored-ticket check.
	 */
	public void loginByUser(Activity mActivity, Bundle input, OnResultListener listener){
		if(this.isUserChoice(input)){
			String appid = KVUtils.get(input,"appId");
			RTKTEntity mRTKTEntity = this.provider.getDefaultRTKT();
			TKTEntity mTKTEntity = this.provider.getTKT(appid);
			if(mTKTEntity != null && TKTEntity.valid(mTKTEntity)){
				KVUtils.put(input, "loginType", "system");
				this.doLogin4app(mActivity, input, listener);
			}else if(mRTKTEntity != null && RTKTEntity.valid(mRTKTEntity)){
				this.getAppInfo4doUserChoiceAccount(mActivity, input, mRTKTEntity, listener);
			}else{
				KVUtils.put(input, "loginType", "system");
				this.doLogin4app(mActivity, input, listener);
			}
			
		}else{
			KVUtils.put(input, "loginType", "system");
			this.login(mActivity, input, listener);
		}
	}
	
	// 查询是否需要实名认证，需要时打开认证界面
	public void bindIdentityCard(final Context mContext,final Bundle input,Handler handler, final OnResultListener listener){
		// Credentials for the server check come from input, or null when absent. The stored ticket
		// read below is what doBindIdCard later passes to the verification screen.
		final String appId = KVUtils.get(input,"appId",null);
		final String tkt = KVUtils.get(input,"tkt",null);
		final String uid = KVUtils.get(input,"uid",null);
		final String prefix = "[3.1.6][bindIdentityCard][appId:" + appId + "]";
		LogUtil.d(TAG,"Enter the TKTResolver and execute" + prefix); 
		final TKTEntity tktEntity = this.provider.getTKT(appId);
		wsApi.docheckbindcard(uid, tkt, appId, new BasicWsApi.OnCheckBindCardListener() {
			@Override
			public void onDone(int rcode,int setidcard,int setidcardskip) {
				LogUtil.i(TAG, prefix + " check authorized callback(" + rcode + ")");
				// Stored before rcode is tested, so the skip flag is updated even when the check
				// fails.
				GameAssistUtils.isSkipRnaDialog = setidcardskip;
				if(0 == rcode){
					LogUtil.i(TAG, prefix + " check bindcard ok callback("+ rcode +") and idcard (" + setidcard + ")"+"and setidcardskip (" + setidcardskip + ")");	
					// setidcard 1 opens the identity screen, and 0 answers at once with
					// bind_idcard true on the caller's input. Only these two values lead to a
					// callback here.
					if(setidcard == 1){
						doBindIdCard(mContext, input, tktEntity, listener);
					}else if(setidcard == 0){
						KVUtils.put(input, "bind_idcard", true);
						callbackResult("bindidcard", input, listener);
					}						
				}else{
					LogUtil.i(TAG, prefix + " check bindcard fail callback(" + rcode + ")");
					callbackError("bindidcard", new ErrInfo(rcode), listener);
				}		
			}
		});
	}
	
	/**
	 * Passes the stored ticket, the caller's fields and the current orientation to
	 * InterRnaActivity, then translates its response. Example: responseCode 1 adds
	 * skipCertificationScreen true, while a missing responseCode reads as -1 and adds bind_idcard
	 * false.
	 */
	private void doBindIdCard(final Context context,final Bundle input,final TKTEntity entity,final OnResultListener listener){
		final String appId = KVUtils.get(input, "appId");
		// 本应用没有保存的票据时无法打开认证界面
		if(null == entity){
			this.callbackError("bindidcard", new ErrInfo(4016), listener);
			return;
		}
		final String uid = entity.getUID();
		final String tkt = entity.getTKT();
		final String inputaccount = entity.getInputAccount();//输入的帐号
		final String loginsource = entity.getLoginSource();//登录源
		final String prefix = "[uid" + uid + "][loginsource" + loginsource +"][inputaccount" + inputaccount + "][appId:" + appId + "]";
		LogUtil.i(TAG,"Enter the OAuth2Helper-doBindIdCard and start RnaDialogActiviyt the value=" + prefix);
		try{
			Intent i = new Intent(context, InterRnaActivity.class);
			// Only landscape is forwarded; otherwise the extra is left unset.
			if (SystemUtils.isScreenLandscape(context)) {
			
				KVUtils.put(i, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			KVUtils.put(i,input,"responseType");
			KVUtils.put(i,input,"from");
			KVUtils.put(i,input,"scope");
			KVUtils.put(i,"uid",uid);
			KVUtils.put(i,"tkt",tkt);
			KVUtils.put(i,"loginsource",loginsource);
			KVUtils.put(i,"inputaccount",inputaccount);
			KVUtils.put(i,"appId",appId);
			KVUtils.put(i,input, "code");	
			
			i.putExtra("activityResponse", new ActivityResponse(new BasicActivityResponse(listener){
				@Override
				public void onResult(Bundle result){
					int resultCode = KVUtils.getInt(result, "responseCode", -1);
					if(0 == resultCode){//点击绑定
						KVUtils.put(result, "bind_idcard", true);
					}else if(1 == resultCode){//跳过绑定
						KVUtils.put(result, "skipCertificationScreen", true);
					}else{//绑定失败 返回
						KVUtils.put(result, "bind_idcard", false);
					}
					callbackResult(prefix, result, listener);
				}
			}));
			
			// NEW_TASK is needed because the context may not be an Activity. SINGLE_TOP reuses the
			// screen if it is already on top.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		}catch(Throwable e){
			LogUtil.e(TAG, "[appId:"+ appId+ "][uid:" + uid + "] start oauth2 activity failed(Throwable)", e);
			this.callbackError(prefix, new ErrInfo(2), listener);
		}
	}

}
