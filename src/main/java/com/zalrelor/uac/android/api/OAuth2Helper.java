/*
 * Drives an OAuth2 sign-in. A TKTResolver performs login, logout and relogin, and the returned
 * uid, ticket and account are checked and saved. A WsApi call then asks the server whether the app
 * is already authorized for the requested scope. Depending on the answer, the flow fetches an
 * authorization code or an implicit token, or opens OAuth2Activity for consent and then possibly
 * RnaDialogActivity for identity card binding, with results, errors and cancels reaching the
 * caller's OnResultListener through the callback helpers. While the check callback runs, a login
 * status dialog with the masked account is built on the main looper and dismissed about two
 * seconds later. The dialog, the isGetAuthcode flag and progressActivity are fields shared by all
 * these paths, and the dialog can only appear after login has set progressActivity.
 */
package com.zalrelor.uac.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.uac.android.api.invoker.TKTResolver;
import com.zalrelor.uac.android.api.view.OAuth2Activity;
import com.zalrelor.uac.android.api.view.RnaDialogActivity;
import com.zalrelor.uac.android.api.view.basic.CustomResourceMgmt;
import com.zalrelor.uac.android.common.Constants;
import com.zalrelor.uac.android.common.L10NString;
import com.zalrelor.uac.android.common.Rcode;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SDKUtils;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

public class OAuth2Helper {

    private static final String TAG = "OAuth2Helper";

    /**
     * Read in the authorization check callback, reset to true by showLoginDialog and cleared by
     * dialogHandler on the main looper. Being volatile, a write from the main thread is seen by
     * whichever thread runs the check callback.
     */
    private volatile boolean isGetAuthcode = true;
    private CustomResourceMgmt mCustomResourceMgmt;
    /**
     * Preferences file "loginappinfo" opened with mode 0, which is Context.MODE_PRIVATE. It
     * receives the account, app id and SSO flag of the latest successful login.
     */
    private SharedPreferences pref;
    /**
     * A new editor is taken from pref on every putLogininfo call; the field only holds the most
     * recent one.
     */
    private SharedPreferences.Editor editor;

    /**
     * Set by login only. initLoginDialog refuses to show the dialog while this is null or
     * destroyed, and doGetAuthCode checks it again before dismissing.
     */
    private Activity progressActivity;

    /**
     * The single login status dialog. It is null whenever none is showing, and every path that
     * dismisses it also sets it back to null, so the null check in initLoginDialog can create a
     * new one.
     */
    private AlertDialog dialog;
    /**
     * Rebuilt with fresh frames on each initLoginDialog call.
     */
    private AnimationDrawable rocketAnimation;

    /**
     * Holds the "oauthtype" flag of the latest OAuth2Activity result, false when that key is
     * absent.
     */
    private boolean silentAuth = false;

    /**
     * Performs the actual login, logout and relogin work. All of its results come back through
     * BasicResultHandler subclasses.
     */
    private TKTResolver resolver = null;
    private WsApi wsApi = null;

    /**
     * The resolver must be non-null, because every public method except the future-based logout
     * calls it without a check.
     */
    public OAuth2Helper(Context context, TKTResolver resolver) {
        this.resolver = resolver;
        wsApi = WsApi.get(context, null, null);
        mCustomResourceMgmt = CustomResourceMgmt.get(context);
        pref = context.getSharedPreferences("loginappinfo", 0);
    }

    public boolean isSSOEnabled(Context mContext, Bundle input) {
        return resolver.isSSOEnabled(mContext, input);
    }

    /**
     * Forwards only a whitelist of keys to the resolver. The full input bundle is still kept and
     * used afterwards for appId, scope and responseType. The stored "uid" is removed first; it is
     * written again only after a code, a token or a consent result arrives.
     */
    public void login(final Activity mActivity, final Bundle input, final OnResultListener listener) {
        progressActivity = mActivity;
        Bundle param = new Bundle();
        KVUtils.put(param, input, "screenOrientation");
        KVUtils.put(param, input, "responseType");
        KVUtils.put(param, input, "loginType");
        KVUtils.put(param, input, "scope");
        KVUtils.put(param, input, "appId");
        KVUtils.put(param, input, "from");
        KVUtils.put(param, input, "sso");
        KVUtils.put(param, input, "uacbrand");
        // Always sends is_show_cloud_sync as false, whatever the caller passed.
        KVUtils.put(param, "is_show_cloud_sync", false);
        PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
        preferenceUtil.init(mActivity);
        preferenceUtil.removeKey("uid");
        // The resolver result is checked against the original input rather than param, so keys the
        // resolver never saw still steer the later steps.
        resolver.login(mActivity, param, new BasicResultHandler("login", listener) {
            @Override
            protected void handleResult(Bundle result) {
                handleLoginResult4OAuth2(mActivity, "login", input, result, listener);
            }
        });
    }

    /**
     * Forwards a whitelist of logout keys. The result reaches the listener unchanged through the
     * default BasicResultHandler.handleResult.
     */
    public void logout(final Context context, final Bundle input, final OnResultListener listener) {
        Bundle param = new Bundle();
        KVUtils.put(param, input, "screenOrientation");
        KVUtils.put(param, input, "logoutType");
        KVUtils.put(param, input, "appId");
        KVUtils.put(param, input, "sso");
        KVUtils.put(param, input, "uacbrand");
        resolver.logout(context, param, new BasicResultHandler("logout", listener));
    }

    /**
     * Passes params and the future handler to the resolver without filtering any keys.
     */
    public void logout(final Context context, final Bundle params, final ResultFutureHandler future) {
        resolver.logout(context, params, future);
    }
    
	/**
	 * Validates a login result in a fixed order: uid, then tkt, then username. The first empty one
	 * ends the flow with its own error code: 1007, 1016 or 1011. For example, a result lacking
	 * both uid and tkt reports 1007 only. A complete result is saved and moves on to the
	 * authorization check.
	 */
	private void handleLoginResult4OAuth2(final Activity mActivity, String prefix,
            final Bundle input, Bundle result, final OnResultListener listener) {
        String uid = KVUtils.get(result, "uid");
        String tkt = KVUtils.get(result, "tkt");
        String account = KVUtils.get(result, "username");
        String loginsource = KVUtils.get(result, "loginsource");
		String inputaccount = KVUtils.get(result, "inputaccount");
        String AppId = KVUtils.get(input, "appId");
		
        // The statistics fields are set before validation, so they hold the latest result's values
        // even when that result is then rejected.
        CoolpadStatUtil.UserAccount = account;
        CoolpadStatUtil.UserUid = uid;
		
		
        if(TextUtils.isEmpty(uid)) {
           
            callbackError(prefix, new ErrInfo(1007), listener);
            
            return;
        }
        
        if(TextUtils.isEmpty(tkt)) {
            
            callbackError(prefix, new ErrInfo(1016), listener);
            
            return;
        }
        
        if(TextUtils.isEmpty(account)) {
    		
            callbackError(prefix, new ErrInfo(1011), listener);
            
            return;
        }
        // Saving happens before the server check, so the account and app id are stored even if
        // authorization later fails.
        putLogininfo(mActivity, account, AppId);       
        doCheckAuthorize4OAuth2(mActivity, input, new TKTEntity(uid, tkt, account,loginsource,inputaccount), listener);
    	
    }
	   /**
	    * Stores account, app id and whether SSO is enabled, using a synchronous commit. Any
	    * exception is swallowed so that a preference failure cannot stop the login flow.
	    */
	   private void putLogininfo(Activity ssoActivity,String loginAccount,String loginAppId){
	        try {
	            Boolean SystemAppInstalled = SystemUtils.checkSsoEnable(ssoActivity, null);
	            editor = pref.edit();
	            editor.putString("account", loginAccount);
	            editor.putString("appid", loginAppId);
	            editor.putBoolean("ssoEnable", SystemAppInstalled);
	            editor.commit();
	        } catch (Exception e) {
	        }
	    }
    
    /**
     * Opens the consent screen. The resulting activity response goes one of three ways: switch
     * account restarts login, idcard 0 delivers the tokens, and any other idcard value goes on to
     * identity card binding.
     */
    private void doAuthorize4OAuth2(final Activity mActivity,  final Bundle input, final TKTEntity entity, 
            final OnResultListener listener) {
        String appId = KVUtils.get(input, "appId");
        final String uid = entity.getUID();
        final String tkt = entity.getTKT();
		final String inputaccount = entity.getInputAccount();
      	final String loginsource = entity.getLoginSource();
        final String prefix = "[uid" + uid + "][loginsource" + loginsource + "][appId:" + appId + "]";
        try {
            Intent i = new Intent(mActivity, OAuth2Activity.class);
            // Only landscape is passed explicitly; in portrait the "screenOrientation" extra is
            // left out.
            if(SystemUtils.isScreenLandscape(mActivity)) {
                KVUtils.put(i, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            KVUtils.put(i, input, "responseType");
            KVUtils.put(i, input, "from");
            KVUtils.put(i, input, "scope");
            KVUtils.put(i, "uid", uid);
            KVUtils.put(i, "tkt", tkt);
			KVUtils.put(i, "loginsource", loginsource);
			KVUtils.put(i,"inputaccount",inputaccount);
            KVUtils.put(i, "appId", appId);
            // The callback travels inside the intent as the "activityResponse" extra. Only
            // onResult is overridden here; onError and onCancel from OAuth2Activity still go
            // straight to the listener through BasicActivityResponse.
            i.putExtra("activityResponse", new ActivityResponse(new BasicActivityResponse(listener) {
                @Override
                public void onResult(Bundle result) {
                    // responseCode falls back to -1 and idcard to 0 when absent, so a result
                    // without idcard is delivered directly.
                    int resultCode = KVUtils.getInt(result, "responseCode", -1);
                    int id_card = KVUtils.getInt(result, "idcard",0);
                    silentAuth = KVUtils.getBoolean(result, "oauthtype", false);
                    	if(Constants.RES_CODE_SWITCH_ACCOUNT ==  resultCode){
                    		// doLoginByNewAccount writes loginType "new" into this same input
                    		// bundle, so later steps of the flow see that value.
                    		doLoginByNewAccount(mActivity,input,listener);
                    	}else{  
                    		PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
                    		preferenceUtil.init(mActivity);
                            // The uid is stored only on the non-switch branch, whether or not
                            // identity card binding follows.
                            preferenceUtil.putString("uid",uid);
                            KVUtils.put(result, "loginsource", loginsource);
                            if (id_card == 0) {
                                handleOAuth2Result(result, listener);
                            } else {
                                // 授权结果并入登录参数，认证界面切换帐号时按原参数重新登录
                                Bundle bindInput = new Bundle(input);
                                // Keys from the consent result overwrite same-named login keys.
                                // For example, a result carrying "code" adds that code to
                                // bindInput for RnaDialogActivity.
                                bindInput.putAll(result);
                                doBindIdCard(mActivity, bindInput, entity, listener);
							}
                    	}
                }
            }));     
            // FLAG_ACTIVITY_NEW_TASK lets the start work from any activity context; SINGLE_TOP
            // reuses an OAuth2Activity already on top instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActivity.startActivity(i);
        } catch(Throwable e) {
            LogUtil.e(TAG, "[appId:" + appId + "][uid:" + uid + "] start oauth2 activity failed(Throwable)", e);
            callbackError(prefix, new ErrInfo(2), listener);
        }
    }
    
    /**
     * Unlike login, this passes the whole input bundle to the resolver, and it mutates the
     * caller's bundle by setting loginType. The new account then goes through validation, saving
     * and the authorization check again.
     */
    private void doLoginByNewAccount(final Activity mActivity, final Bundle input, 
            final OnResultListener listener){
        KVUtils.put(input,"loginType","new");
        resolver.login(mActivity, input, new BasicResultHandler("login", listener) {
            @Override
            protected void handleResult(Bundle result) {
                handleLoginResult4OAuth2(mActivity, "login", input, result, listener);
            }
        });
    }
    
    /**
     * Only these eight keys reach the listener. Fields such as idcard or responseCode from the
     * source bundle are left behind.
     */
    private void handleOAuth2Result(Bundle result, OnResultListener listener){
    	 Bundle bundle=new Bundle();
    	 KVUtils.put(bundle,result, "code");
    	 KVUtils.put(bundle,result,"openId");
    	 KVUtils.put(bundle,result,"accessToken");
    	 KVUtils.put(bundle,result,"refreshToken");
    	 KVUtils.put(bundle,result,"expireTimeMillis");
    	 KVUtils.put(bundle,result,"taccesstoken");
    	 KVUtils.put(bundle,result,"tuid");
		 KVUtils.put(bundle,result, "loginsource");
    	 callbackResult("oauth2",bundle,listener);
    }
    
    /**
     * Asks the server whether uid has already authorized appId for scope. The dialog and the
     * branching both happen inside the server callback, so nothing in this method runs after the
     * request is sent.
     */
    private void doCheckAuthorize4OAuth2(final Activity mActivity, 
            final Bundle input, final TKTEntity entity, final OnResultListener listener) {
        final String uid = entity.getUID();
        String appId = KVUtils.get(input, "appId");
        String scope = KVUtils.get(input, "scope");
        final String prefix = "[uid:" + uid + "][appId:" + appId + "][scope:" + scope + "]";
        
        wsApi.checkAuthorized(uid, appId, scope, new BasicWsApi.OnCommonListener() {
            
        	@Override
            public void onDone(int rcode) {
                LogUtil.i(TAG, prefix + " check authorized callback(" + rcode + ")");

                // The dialog step runs before the isGetAuthcode check because the switch-account
                // button, clicked during the sleep inside showLoginDialog, is what clears that
                // flag through dialogHandler message 2.
                showLoginDialog(mActivity, entity, input, listener);

                // When the switch-account button has cleared the flag, this callback ends without
                // calling the listener. The login started by doLoginByNewAccount reports through
                // its own chain instead.
                if(isGetAuthcode == false){
                    return;
                }
                
                /**
                 *rcode = 0 (已经授权) -> Get AuthCode or Token(implicit)
                 *authorization still required -> OAuth Activity
                 *others, -> Error
                 */
                if(0 == rcode) {
                    doGetTokenOrAuthCode(mActivity, input,  entity, listener);
                } else if(Rcode.isAckAuthronize(rcode)) {
                    // Codes that Rcode.isAckAuthronize accepts mean consent is still needed. Any
                    // other non-zero code is passed through to the caller as the ErrInfo code.
                    doAuthorize4OAuth2(mActivity, input, entity, listener);
                } else {
                    callbackError(prefix, new ErrInfo(rcode), listener);
                }
            }
        });
    }
    
    /**
     * Bound to the main looper so that dialog dismissal and flag changes run on the UI thread.
     * Message 1 dismisses the dialog; message 2 sets isGetAuthcode from the "isGetAuth" extra.
     */
    Handler dialogHandler= new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 1:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                break;
            case 2 :
                Bundle b=msg.getData();
                // A message without the extra resets the flag to true.
                isGetAuthcode=b.getBoolean("isGetAuth", true);
                break;
            default:break;
            }
        }
    };

	/**
	 * Builds the status dialog. The SSO check picks between two layouts: without SSO, the logo,
	 * the message and a switch-account button are shown; with SSO, only a default message is
	 * shown. Any exception, including a missing view tag, is logged and simply leaves no dialog.
	 */
	@SuppressWarnings("deprecation")
    private void initLoginDialog(final Activity activity, String account, final Bundle input, final OnResultListener listener) {
	    boolean dialogShown = false;
        try {

            AlertDialog.Builder builder;
            // A child activity embedded in a parent cannot host the dialog window itself, so the
            // builder uses the parent when there is one.
            if(activity.getParent()!=null){
                builder = SDKUtils.buildAlertDialog(activity.getParent(), AlertDialog.THEME_HOLO_LIGHT);
            }else{
                builder = SDKUtils.buildAlertDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
            }
            final View view = mCustomResourceMgmt.getLayout("uac_sdk_loginstatus", false);
            ImageView logo = (ImageView) view.findViewWithTag("img_logo");
            final ImageView progress = (ImageView) view.findViewWithTag("uac_pBar");
            final ImageView progressDefual = (ImageView) view.findViewWithTag("uac_pBar_defual");
            logo.setImageDrawable(mCustomResourceMgmt.getDrawable("uac_coolpad_logo", false));

            rocketAnimation = new AnimationDrawable();
            
            // Eleven frames, login_status1 to login_status11, 200 ms each, form one 2200 ms cycle.
            for(int i=1;i<=11;i++) {
                String progressphoto="login_status";
                Drawable drawable = mCustomResourceMgmt.getDrawable(progressphoto + i, false);
                rocketAnimation.addFrame(drawable, 200);
            }
            
            TextView loginMsgDefual = (TextView) view.findViewWithTag("uac_text_defual");
            TextView loginMsg = (TextView) view.findViewWithTag("uac_text");
            builder.setView(view);
            // Not cancelable, so the back key cannot close it; it closes only through the dismiss
            // calls in this class.
            builder.setCancelable(false);

            final Button switchButton = (Button) view.findViewWithTag("switch_account");
            // Keeps the first three characters and everything from index 7, replacing indexes 3 to
            // 6. For example, "abcdefghij" becomes "abc****hij". An account shorter than seven
            // characters throws here, the catch below logs it, and no dialog appears.
            final String showAccount = account.substring(0, 3) + "****" + account.substring(7);
            final Boolean isAccountInstalled = SystemUtils.checkSsoEnable(activity, input);
            if (!isAccountInstalled) {
                progress.setImageDrawable(rocketAnimation);
        
                switchButton.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                loginMsg.setVisibility(View.VISIBLE);
                loginMsgDefual.setVisibility(View.GONE);
                
                loginMsg.setText(String.format(L10NString.getString("umgr_login_status"), showAccount));
                // The new login starts before the flag message is sent. Because that message is
                // handled later on the main looper, isGetAuthcode only becomes false once the
                // handler runs.
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doLoginByNewAccount(activity,input,listener);
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        Message msg=dialogHandler.obtainMessage();
                        Bundle b=new Bundle();
                        b.putBoolean("isGetAuth", false);
                        msg.what=2;
                        msg.setData(b);
                        msg.sendToTarget();
                    }
                }); 
            }else{
                progressDefual.setImageDrawable(rocketAnimation);
            
                switchButton.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                loginMsg.setVisibility(View.GONE);
                loginMsgDefual.setVisibility(View.VISIBLE);
                
                loginMsgDefual.setText(String.format(L10NString.getString("umgr_login_status_defual"), showAccount));  
            }
            
            // With setOneShot never called, the animation loops until the dialog goes away.
            rocketAnimation.start();
            
			// Shows only when no dialog exists yet, login has set progressActivity, the device
			// runs API 17 or later (where Activity.isDestroyed exists), and that activity is still
			// alive. Below API 17 the dialog is never shown.
			if (dialog == null && progressActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !progressActivity.isDestroyed()) {
				dialog = builder.create();
				// dialogShown is a local variable that starts false, so this check always passes within
				// one call.
				if (!dialogShown) {
					dialogShown = true;
					dialog.show();
				}
			}     
        } catch (Exception e) {
            LogUtil.e(TAG, "Create LoginStatus dialog fail", e);
        }
    }
    
    
    /**
     *Note : getTokenImplicit->implicit; getAuthCode->code
     * */
    private void doGetTokenOrAuthCode(final Activity mActivity, final Bundle input, 
            final TKTEntity entity, final OnResultListener listener) {
        
        // Exact matches only: "code" asks for an authorization code and "token" for an implicit
        // token. Anything else, including a missing value, ends with error 4017.
        String responseType = KVUtils.get(input, "responseType");
        if(TextUtils.equals(responseType, "code")) {
            doGetAuthCode(mActivity, input, entity, listener);
        } else if(TextUtils.equals(responseType, "token")) {
            doGetTokenImplicit(mActivity, input, entity, listener);
        } else {
            LogUtil.e(TAG, "responseType error : " + responseType);
            callbackError("responseType error", new ErrInfo(4017), listener);
        }
    }
    
    /**
     * Fetches an access token directly with uid and ticket. On success, the bundle goes to the
     * listener without passing through handleOAuth2Result, so idcard and idcardskip are included;
     * expiresin is stored under "expireTimeMillis" exactly as received.
     */
    private void doGetTokenImplicit(final Activity mActivity,  final Bundle input, final TKTEntity entity,
            final OnResultListener listener) {
        final String uid = entity.getUID();
        final String tkt = entity.getTKT();
        String appId = KVUtils.get(input, "appId");
        String scope = KVUtils.get(input, "scope");
        final String prefix = "[uid:" + uid + "][appId:" + appId + "][scope:" + scope + "]";
        
        wsApi.getTokenImplicit(uid, tkt, appId, scope, new BasicWsApi.OnTokenListener() {
            
            @Override 
            public void onDone(int rcode, String openId, String accessToken,
                    String refreshToken, long expiresin,int setidcard,int setidcardskip) {
                LogUtil.i(TAG, prefix + " get token implicit callback(" + rcode + "," + openId + ","
                        + expiresin + ")");
                if(0 == rcode) {
                    Bundle result = new Bundle();
                    KVUtils.put(result,"openId", openId);
                    KVUtils.put(result,"accessToken", accessToken);
                    KVUtils.put(result,"refreshToken", refreshToken);
                    KVUtils.put(result,"expireTimeMillis", expiresin);
                    KVUtils.put(result, "idcard", setidcard);
                    KVUtils.put(result, "idcardskip", setidcardskip);
                
                    PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
                    preferenceUtil.init(mActivity);
                    preferenceUtil.putString("uid",uid);                 
                    callbackResult(prefix, result, listener);
                } else if(Rcode.isNeedRelogin(rcode) || Rcode.isUnbind(rcode)) {
                    doRelogin(mActivity, input, entity, listener);
                } else {
                    callbackError(prefix, new ErrInfo(rcode), listener);
                }
            }
        });
    }
    
    /**
     * Fetches an authorization code. The status dialog is dismissed first, on success and on
     * failure alike.
     */
    private void doGetAuthCode(final Activity mActivity, final Bundle input,
            final TKTEntity entity, final OnResultListener listener) {
        final String uid = entity.getUID();
        final String tkt = entity.getTKT();
        String appId = KVUtils.get(input, "appId");
        String scope = KVUtils.get(input, "scope");
        final String prefix = "[uid:" + uid + "][appId:" + appId + "][scope:" + scope + "]";
        
        wsApi.getAuthCode(uid, tkt, appId, scope, new BasicWsApi.OnAuthCodeListener() {
            @Override
            public void onDone(int rcode, String code, int setidcard, int setidcardskip) {
                LogUtil.i(TAG, prefix + " get auth code callback(" + rcode + ")");
                try{
                    if (dialog != null && dialog.isShowing()) {   
                        // Dismiss runs only while the hosting activity is alive, but the reference
                        // is cleared in every case. Any exception is only logged, so the result
                        // below still reaches the listener.
                        if(progressActivity!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 
                                && !progressActivity.isDestroyed()){                 
                            dialog.dismiss();
                        }      
                        dialog=null;
                    }
                }catch(Exception e){
                    LogUtil.d(TAG, e.toString());
                }
                if(0 == rcode) {
                    Bundle result = new Bundle();
                    // Only the code and idcard are delivered; setidcardskip is not passed on.
                    KVUtils.put(result, "code", code);
                    KVUtils.put(result, "idcard", setidcard);
                    PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
                    preferenceUtil.init(mActivity);
                    preferenceUtil.putString("uid",uid);
                    callbackResult(prefix, result, listener);
                } else if(Rcode.isNeedRelogin(rcode) || Rcode.isUnbind(rcode)) {
                    doRelogin(mActivity, input, entity, listener);
                } else {
                    callbackError(prefix, new ErrInfo(rcode), listener);
                }
            }
        });
    }
    
	/**
	 * Called from the check callback. It resets isGetAuthcode, closes any dialog still showing,
	 * posts the dialog build to the main looper, then blocks the calling thread for 2030 ms before
	 * dismissing. The branching in doCheckAuthorize4OAuth2 waits for this return.
	 */
	private void showLoginDialog(final Activity mActivity, final TKTEntity entity, 
            final Bundle input, final OnResultListener listener){ 
        
        // A fresh check starts as allowed, so a switch-account click on an earlier dialog cannot
        // suppress it.
        isGetAuthcode = true;
        if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
        }
        try{ 
            //1.creat login dialog
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "In the OAuthHelper create LoginStatus dialog");
                        initLoginDialog(mActivity, entity.getACCOUNT(), input, listener);
                    }
            });   
        } catch (Exception e){
            LogUtil.d(TAG, "Init login dialog fail" + e.toString());
        }
        
        //2.dismiss login dialog after about two seconds
        try {
            Thread.sleep(2030);            
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs on the callback's thread, not through dialogHandler, and clears whatever dialog the
        // posted build created.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }
	
	/**
	 * Starts the identity card binding screen after consent. Here input is the login input with
	 * the OAuth2Activity result laid over it, so code and authCode come from that result.
	 */
	private void doBindIdCard(final Activity mActivity, final Bundle input, final TKTEntity entity, 
            final OnResultListener listener) {
		String appId = KVUtils.get(input, "appId");
		final String uid = entity.getUID();
		final String tkt = entity.getTKT();
		final String inputaccount = entity.getInputAccount();
		final String loginsource = entity.getLoginSource();
		final String prefix = "[uid" + uid + "][loginsource" + loginsource + "][inputaccount" + inputaccount +"][appId:" + appId + "]";
		LogUtil.i(TAG, "Enter the OAuth2Helper-doBindIdCard and start RnaDialogActiviyt the value=" + prefix);
		try {
			//Enter RnaDialogActivity Interface
			Intent i = new Intent(mActivity, RnaDialogActivity.class);
			if (SystemUtils.isScreenLandscape(mActivity)) {
				KVUtils.put(i, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			KVUtils.put(i, input, "responseType");
			KVUtils.put(i, input, "from");
			KVUtils.put(i, input, "scope");
			KVUtils.put(i, "uid", uid);
			KVUtils.put(i, "tkt", tkt);
			KVUtils.put(i, "loginsource", loginsource);
			KVUtils.put(i, "inputaccount", inputaccount);
			KVUtils.put(i, "appId", appId);
			// code and authCode come from the merged bundle, that is, from the consent result laid
			// over the login input.
			KVUtils.put(i, input, "code");
			KVUtils.put(i, input, "authCode");
			i.putExtra("activityResponse", new ActivityResponse(new BasicActivityResponse(listener) {
				@Override
				public void onResult(Bundle result) {
					int resultCode = KVUtils.getInt(result, "responseCode", -1);
					if(Constants.RES_CODE_SWITCH_ACCOUNT ==  resultCode){
						// Restarts login with the merged bundle, so consent result keys stay in
						// the input of the new login.
						doLoginByNewAccount(mActivity, input, listener);
					}else{
					    KVUtils.put(result, "loginsource", loginsource);
	                    // 授权码或令牌取自授权界面的结果
	                    handleOAuth2Result(input, listener);
					}
				}
			}));
			// Unlike the consent screen, no intent flags are added, so the screen starts in the
			// caller's task.
			mActivity.startActivity(i);
		} catch (Throwable e) {
			LogUtil.e(TAG, "[appId:" + appId + "][uid:" + uid + "] start oauth2 activity failed(Throwable)", e);
			callbackError(prefix, new ErrInfo(2), listener);
		}
	}
	
    /**
     * Asks the resolver for fresh credentials. The result is validated, saved and checked for
     * authorization again, exactly like a first login.
     */
    private void doRelogin(final Activity mActivity, final Bundle input, final TKTEntity entity, 
            final OnResultListener listener) {
        resolver.relogin(mActivity, input, new BasicResultHandler("relogin",listener) {
            @Override
            protected void handleResult(final Bundle result) {
                handleLoginResult4OAuth2(mActivity, "logout", input, result, listener);
            }
        });
    }
    
    /**
     * A null listener is allowed and ignored. Anything the listener throws is logged and not
     * rethrown, so the calling callback thread carries on.
     */
    private void callbackResult(String prefix, Bundle data, OnResultListener listener){
        try {
            if(null != listener) {
                listener.onResult(data);
            }
        } catch(Throwable e) {
            LogUtil.e(TAG, prefix + "[data:" + data + "] callback result failed(Throwable)", e);
        }
    }
    
    /**
     * Same guard as callbackResult: a null listener is skipped and a throwing listener is only
     * logged.
     */
    private void callbackError(String prefix, ErrInfo error, OnResultListener listener) {
        try {
            if(null != listener) {
                listener.onError(error);
            }
        } catch(Throwable e) {
            LogUtil.e(TAG, prefix + "[error:" + error + "] callback error failed(Throwable)", e);
        }
    }
    
    /**
     * Same guard as callbackResult, applied to cancellation.
     */
    private void callbackCancel(String prefix, OnResultListener listener) {
        try {
            if(null != listener) {
                listener.onCancel();
            }
        } catch(Throwable e) {
            LogUtil.e(TAG, prefix + " callback cancel failed(Throwable)", e);
        }
    }
    
    @SuppressWarnings("rawtypes")
	private class BasicResultHandler implements OnResultListener {
        private OnResultListener listener = null;
        private String context = null;
        
        public BasicResultHandler(String context, OnResultListener listener) {
            this.context = context;
            this.listener = listener;
        }
        
        @Override
        public void onResult(Bundle bundle) {
            try {
                handleResult(bundle);
            } catch (Throwable e) {
                LogUtil.e(TAG, context + " handle result failed(Throwable)", e);
                callbackError(context, new ErrInfo(2), listener);
            }
        }
        
        @Override
        public void onCancel() {    
            LogUtil.i(TAG, context + " on cancel ...");
            callbackCancel(context, listener);
        }
        
        @Override
        public void onError(ErrInfo error) {     
            LogUtil.e(TAG, context + " on error(" + error + ") ...");
            callbackError(context, error, listener);
        }
        
        /**
         * Default used by logout: the bundle goes to the listener as received.
         */
        protected void handleResult(Bundle bundle) {
            LogUtil.d(TAG, context + " nothing to do on handle result ...");
            callbackResult(context, bundle, listener);
        }
    }
    
    @SuppressWarnings("rawtypes")
	private class BasicActivityResponse extends IActivityResponse.Stub {
        private OnResultListener listener = null;
        
        public BasicActivityResponse(OnResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(Bundle value) {
            callbackResult("", value, listener);
        }

        @Override
        public void onError(int error, String message) {
            callbackError("", new ErrInfo(error, message), listener);
        }

        @Override
        public void onCancel() {
            callbackCancel("", listener);
        }
    }
    

    /**
     * Dismisses and clears the login dialog on any intent it receives, without looking at the
     * action.
     */
    private BroadcastReceiver broadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };
}
