/*
 * Routes named account requests to public methods, chosen by reflection, and reports each outcome
 * through an OnResultListener. Ticket state comes from a provider: one default RTKT entry plus one
 * TKT per appId. A WsApi client verifies or exchanges those tickets with the server. When no
 * usable ticket exists, the code either reports 4016 or opens a login activity. That activity
 * returns its data to doLogin4app, which turns the RTKT into an app TKT. Callbacks never throw
 * back into the caller, because every listener call goes through the guarded callback helpers.
 */
package com.zalrelor.uac.android.api.invoker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.api.provider.LocalComplexProvider;
import com.zalrelor.uac.android.common.Rcode;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.RTKTEntity;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.DESEncoder;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PreferenceUtil;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ValidUtils;
import com.zalrelor.uac.android.common.ws.BasicWsApi;
import com.zalrelor.uac.android.common.ws.WsApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Public methods taking (Bundle, OnResultListener) form the surface reachable through invoke.
 * Private helpers cannot be reached by name, because getMethod only finds public members.
 */
public class LocalClient {
	private final static String TAG = "LocalClient";
	
	private Context context = null;
	private Provider provider = null;
	private WsApi wsApi = null;

	/**
	 * Provider and WsApi are fetched once here and shared by every request handled by this
	 * instance.
	 */
	public LocalClient(Context context) {
		this.context = context;
		provider = LocalComplexProvider.get(context);
		wsApi = WsApi.get(context, null, null);
	}

	/**
	 * Always returns 0, so callers learn the real outcome only through the listener. For example,
	 * invoke("logout", input, l) runs logout(input, l). An unknown name such as "foo" reports
	 * error 4011 instead.
	 */
	public int invoke(final String method, final Bundle input, final OnResultListener listener) throws Exception {
		String prefix = "[method:" + method + "][input:"
				+ input + "]";
		
		long start = System.currentTimeMillis();
		long millis = 0;
		try {
			// The lookup needs the exact parameter types Bundle and OnResultListener. A public
			// method with any other signature ends in NoSuchMethodException.
			Method caller = getClass().getMethod(method, Bundle.class,
					OnResultListener.class);
			caller.invoke(this, input, listener);
			millis = System.currentTimeMillis() - start;
			LogUtil.i(TAG,
					prefix + "[millis:" + millis + "] do invoke done");
		} catch (NoSuchMethodException e) {
			// The log line lists every declared method name, so a mistyped method name can be
			// compared with what exists.
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "][methods:"
							+ getMethods() + "] invoke failed(NoSuchMethodException)",
					e);
			callbackError(prefix, new ErrInfo(4011), listener);
		} catch (IllegalAccessException e) {
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "] invoke failed(IllegalAccessException)",
					e);
			callbackError(prefix, new ErrInfo(1), listener);
		} catch (IllegalArgumentException e) {
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "] invoke failed(IllegalArgumentException)",
					e);
			callbackError(prefix, new ErrInfo(4017), listener);
		} catch (InvocationTargetException e) {
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "] invoke failed(InvocationTargetException)",
					e);
			callbackError(prefix,
					new ErrInfo(1), listener);
		} catch (Exception e) {
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "] invoke failed(Exception)",
					e);
			callbackError(prefix, new ErrInfo(2), listener);
		} catch (Throwable e) {
			millis = System.currentTimeMillis() - start;
			LogUtil.e(TAG,
					prefix + "[millis:" + millis + "] invoke failed(Throwable)",
					e);
			callbackError(prefix, new ErrInfo(2), listener);
		}
		return 0;
	}

	/**
	 * Verifies the current ticket with the server before reporting who is signed in. Codes 0 and
	 * 3000 both count as success. When SSO is enabled it checks the shared default RTKT and
	 * returns username. Otherwise it checks this app's TKT and returns the tkt itself instead of
	 * username.
	 */
	public void getDefaultAccount(final Bundle input, final OnResultListener listener){
		final String AppId = KVUtils.get(input, "appId");
		RTKTEntity mRTKTEntity = provider.getDefaultRTKT();
		TKTEntity mTktEntity = provider.getTKT(AppId);
		if(SystemUtils.checkSsoEnable(context, input)){
			if(null == mRTKTEntity){
				// A leftover app TKT without a default RTKT is deleted, so a later call does not
				// see a half-logged-in state.
				if(mTktEntity != null){
					provider.removeTKT(AppId);
					LogUtil.i(TAG, "getdefaultAccount SSO enabled # RTKT is null but TKT is not null remove TKT");
				}
				callbackError("", new ErrInfo(4016), listener);
			} else {
				final String username = mRTKTEntity.getUser();
				final String inputaccount = mRTKTEntity.getInputAccount();
				final String uid = mRTKTEntity.getUID();
				final String loginsource = mRTKTEntity.getLoginSource();
				String rtkt = mRTKTEntity.getRTKT();
				wsApi.checkTKT(uid, "", rtkt, AppId, new BasicWsApi.OnCommonListener() {
					public void onDone(int rcode) {
						if (0 == rcode || 3000 == rcode) {
							Bundle output = new Bundle();
							KVUtils.put(output, "uid", uid);
							KVUtils.put(output, "username", username);
							KVUtils.put(output, "loginsource", loginsource);
							KVUtils.put(output, "inputaccount", inputaccount);
							callbackResult("", output, listener);
						} else {
							// Codes that need a new login drop the app's TKT and are reported as
							// 4016, the same code used when no ticket exists.
							if (Rcode.isNeedRelogin(rcode)) {
								provider.removeTKT(AppId);
								callbackError("", new ErrInfo(
										4016), listener);
							} else {
								callbackError("", new ErrInfo(rcode), listener);
							}
						} 
					}
				});
			}
		} else {
			if(null == mTktEntity){
				callbackError("", new ErrInfo(4016), listener);
				LogUtil.i(TAG, "getdefaultAccount SSO didn't enabled # TKT is null callback UNLOGINED");
			} else {
				final String inputaccount = mTktEntity.getInputAccount();
				final String uid = mTktEntity.getUID();
				final String loginsource = mTktEntity.getLoginSource();
				final String tkt = mTktEntity.getTKT();
				wsApi.checkTKT(uid, "", tkt, AppId, new BasicWsApi.OnCommonListener() {
					public void onDone(int rcode) {
						if (0 == rcode || 3000 == rcode) {
									Bundle output = new Bundle();
									KVUtils.put(output, "uid", uid);
									KVUtils.put(output, "loginsource", loginsource);
									KVUtils.put(output, "inputaccount", inputaccount);
									KVUtils.put(output, "tkt", tkt);
									callbackResult("", output, listener);
								} else {
									if (Rcode.isNeedRelogin(rcode)) {
										provider.removeTKT(AppId);
										callbackError("", new ErrInfo(
												4016), listener);
									} else {
										callbackError("getDefaultAccount", new ErrInfo(rcode), listener);
									}
								}
							}
				});
			}
		}		
	}	
	
	/**
	 * Picks one of three login paths from loginType, which defaults to "system" when missing.
	 * "new" opens the login screen prefilled from stored tickets. "force" drops the app TKT and
	 * opens an empty login screen. Anything else exchanges the existing RTKT for a TKT without UI.
	 * Without a valid RTKT the empty login screen always opens.
	 */
	public void login4app(final Bundle input, final OnResultListener listener) {
		final String appId = KVUtils.get(input, "appId");
		RTKTEntity mRTKTEntity = provider.getDefaultRTKT();
		if (mRTKTEntity != null && RTKTEntity.valid(mRTKTEntity)) {
			if(isSwitchAccount(input)){
				Bundle localInfo = getLocalInfo(appId);
				doLogin4Login4app(input,localInfo,listener);
			} else if (isForce(input)) {
				provider.removeTKT(appId);
				doLogin4Login4app(input, null, listener);
			} else {
				doLogin4app(input, mRTKTEntity, listener);
			}
		} else {
			doLogin4Login4app(input, null, listener);
		}
	}
	
	/**
	 * Same exchange as login4app, but it never shows a login screen. A missing or invalid RTKT
	 * fails at once with 4016.
	 */
	public void login4appNoView(final Bundle input, final OnResultListener listener) {
		RTKTEntity mRTKTEntity = provider.getDefaultRTKT();
		if (mRTKTEntity != null && RTKTEntity.valid(mRTKTEntity)) {
			doLogin4appNoView(input, mRTKTEntity, listener);	
		} else {
			callbackError("doLogin4appNoView", new ErrInfo(4016), listener);
		}
	}
	
	/**
	 * TKT values are written after RTKT values, so they win. If the RTKT says account "a" and the
	 * app TKT says "b", username is "b".
	 */
	private Bundle getLocalInfo(final String appId) {
		Bundle localInfo = new Bundle();
		TKTEntity tktEntity = provider.getTKT(appId);
		RTKTEntity mRTKTEntity = provider.getDefaultRTKT();
		if (mRTKTEntity != null) {
			String account = mRTKTEntity.getInputAccount();
			String loginsource = mRTKTEntity.getLoginSource();
			KVUtils.put(localInfo, "username", account);
			KVUtils.put(localInfo, "loginsource", loginsource);
		}
		if (tktEntity != null) {
			String account = tktEntity.getInputAccount();
			String loginsource = tktEntity.getLoginSource();
			KVUtils.put(localInfo, "username", account);
			KVUtils.put(localInfo, "loginsource", loginsource);
		}
		
		return localInfo;
	}
	
	/**
	 * The stored password passes through DESEncoder.encB64 keyed by the account name. If that
	 * throws, login still proceeds and decpassword is null.
	 */
	private void doLogin4app(final Bundle input, final RTKTEntity entity, final OnResultListener listener) {
		final String uid = entity.getUID();
		final String rtkt = entity.getRTKT();
		final String account = entity.getUser();
		final String loginsource = entity.getLoginSource();
		final String inputaccount = entity.getInputAccount();
		final String inputpwd = entity.getPwd();
		String tmpPwd = null;
		try {
			tmpPwd = DESEncoder.encB64(inputpwd, account);			
		} catch (Throwable e) {
			LogUtil.e(TAG, "DESEncoder pwd (Throwable)", e);
		}
		final String pwd = tmpPwd;
		final String appId = KVUtils.get(input, "appId");
		wsApi.login4app(uid, rtkt, appId, new BasicWsApi.OnLogin4appListener() {
			public void onDone(int rcode, String tkt) {
				String prefix = "[uid:" + uid
						+ "][appId: " + appId + "]";
				LogUtil.i(TAG, prefix + " login4app callback(" + rcode
						+ ")");
				if (0 == rcode) {
					Bundle result = new Bundle();
					KVUtils.put(result, "uid", uid);
					KVUtils.put(result, "tkt", tkt);
					KVUtils.put(result, "rtkt", rtkt);
					KVUtils.put(result, "username", account);
					KVUtils.put(result, "decpassword", pwd);
					KVUtils.put(result, "loginsource", loginsource);
                	KVUtils.put(result, "inputaccount", inputaccount);
					callbackResult(prefix, result, listener);
				} else if (Rcode.isUnbind(rcode) || Rcode.isNeedRelogin(rcode)) {
					provider.removeTKT(appId);
					KVUtils.put(input, "loginType", "new");
					login4app(input, listener);
				} else {
					callbackError(prefix, new ErrInfo(rcode), listener);
				}
			}
		});
	}

	/**
	 * Unlike doLogin4app, this returns neither rtkt nor the password. Any nonzero code is reported
	 * directly, without a retry.
	 */
	private void doLogin4appNoView(final Bundle input, final RTKTEntity entity, final OnResultListener listener) {
		final String uid = entity.getUID();
		final String rtkt = entity.getRTKT();
		final String account = entity.getUser();
		final String loginsource = entity.getLoginSource();
		final String inputaccount = entity.getInputAccount();
		final String appId = KVUtils.get(input, "appId");
		wsApi.login4app(uid, rtkt, appId, new BasicWsApi.OnLogin4appListener() {
			public void onDone(int rcode, String tkt) {
				String prefix = "[uid:" + uid
						+ "][appId: " + appId + "]";
				LogUtil.i(TAG, prefix + " doLogin4appNoView callback(" + rcode
						+ ")");
				if (0 == rcode) {
					Bundle result = new Bundle();
					KVUtils.put(result, "uid", uid);
					KVUtils.put(result, "tkt", tkt);
					KVUtils.put(result, "username", account);
					KVUtils.put(result, "loginsource", loginsource);
                	KVUtils.put(result, "inputaccount", inputaccount);
					callbackResult(prefix, result, listener);
				} else {
					callbackError(prefix, new ErrInfo(rcode), listener);
				}
			}
		});
	}
	
	/**
	 * Opens the personal center only after the app's TKT passes the server check; 0 and 3000 both
	 * count as success. A missing or invalid TKT reports 4016 without any network call.
	 */
	public void showUserInfo(final Bundle input, final OnResultListener listener) {
		final String appid = KVUtils.get(input, "appId");
		TKTEntity mTKTEntity = provider.getTKT(appid);
		if(mTKTEntity != null && TKTEntity.valid(mTKTEntity)) {
			final String uid = mTKTEntity.getUID();
			final String tkt = mTKTEntity.getTKT();
			final String prefix = "[uid:" + uid + "][appId:"
							+ appid + "]";
			wsApi.checkTKT(uid, "", tkt, appid, new BasicWsApi.OnCommonListener() {
				public void onDone(int rcode) {
					if (0 == rcode || 3000 == rcode) {
						Intent i = new Intent();
						KVUtils.put(i, "appId", appid);
						// The activity reports back through this binder wrapper. Overriding
						// onResult adds the prefix to the log, while errors and cancel use the
						// base behaviour.
						i.putExtra("activityResponse", new ActivityResponse(new BasicActivityResponse(
								listener) {
							public void onResult(Bundle value) {
								callbackResult(prefix, value, listener);
							}
						}));

						i.setClassName(context,"com.zalrelor.uac.android.api.view.PersonalCenterActivity");

						// NEW_TASK lets startActivity work when context is not an Activity.
						// SINGLE_TOP reuses the screen if it is already on top.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(i);
					} else {
							callbackError("", new ErrInfo(rcode), listener);
					} 
				}
			});
			
		} else {
			callbackError("", new ErrInfo(4016), listener);
		}
	}
	
	/**
	 * With no stored TKT there is nothing to revoke, so the call succeeds with null data. Local
	 * state is cleared only when Rcode.canLogout accepts the server code.
	 */
	public void logout(final Bundle input, final OnResultListener listener) {
		final String appId = KVUtils.get(input, "appId");
		final TKTEntity entity = provider.getTKT(appId);
		if(null == entity){
			callbackResult("logout", null, listener);
			return;
		}
		String uid = entity.getUID();
		String tkt = entity.getTKT();
		final String prefix = "[uid:" + uid + "][appId:" + appId
				+ "]";
		wsApi.logout4app(uid, tkt, appId, new BasicWsApi.OnCommonListener() {
			public void onDone(int rcode) {
				LogUtil.i(TAG, prefix + " logout4app callback(" + rcode
						+ ")");
				if (Rcode.canLogout(rcode)) {
					provider.removeTKT(appId);
					ValidUtils.resetLoginTime();
					PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
					// The preference helper is initialised with the context before the "uid" key
					// is removed from it.
					preferenceUtil.init(context);
					preferenceUtil.removeKey("uid");
					// The static account and uid fields of the statistics helper are blanked, so
					// later statistics carry no user.
					CoolpadStatUtil.UserAccount = "";
					CoolpadStatUtil.UserUid = "";
					callbackResult(prefix, null, listener);
				} else {
					callbackError(prefix, new ErrInfo(rcode), listener);
				}
			}
		});
	}

	/**
	 * This and the next three methods exist so that invoke finds them by name. Each one reports
	 * 4011, the same code as an unknown method.
	 */
	public void readSystemAccount(final Bundle input, final OnResultListener listener){
		callbackError("readSystemAccount", new ErrInfo(4011), listener);
	}
	
	public void showOnlineDeviceInfo(final Bundle input, final OnResultListener listener){
		callbackError("showOnlineDeviceInfo", new ErrInfo(4011), listener);
	}
	
	public void showUpgrade(final Bundle input, final OnResultListener listener){
		callbackError("showUpgrade", new ErrInfo(4011), listener);
	}
		
	public void checkSystemAccountPwd(final Bundle input, final OnResultListener listener){
		callbackError("checkSystemAccountPwd", new ErrInfo(4011), listener);
	}
	
	/**
	 * localInfo may be null. Every field read from it is then whatever KVUtils.get returns for a
	 * null bundle, and the login screen starts unfilled.
	 */
	private void doLogin4Login4app(final Bundle input, final Bundle localInfo, 
			final OnResultListener listener) {
		final String appId = KVUtils.get(input, "appId");
		String from = KVUtils.get(input, "from");
		String account = KVUtils.get(localInfo, "username");
		String password = KVUtils.get(localInfo, "password");
		String loginsource = KVUtils.get(localInfo, "loginsource");
		
		String prefix = "[appId" + appId + "][account:"
				+ account + "][loginsource:" + loginsource
				+ "][from:" + from + "]";
		try {
			Intent i = new Intent();
			i.setClassName(context, "com.zalrelor.uac.android.api.view.LoginActivity");
			// screenOrientation and loginType are copied from the caller's input to the intent
			// under the same keys.
			KVUtils.put(i, input, "screenOrientation");
			KVUtils.put(i, input, "loginType");
			KVUtils.put(i, "appId", appId);
			KVUtils.put(i, "username", account);
			KVUtils.put(i, "password", password);
			KVUtils.put(i, "loginsource", loginsource);
			KVUtils.put(i, "password", password);
			KVUtils.put(i, "from", from);
			i.putExtra("activityResponse", new ActivityResponse(
					new BasicActivityResponse(listener) {
						public void onResult(Bundle value) {
							handleLoginResult4Login4app(input, value, listener);
						}
					}));

			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		} catch (Exception e) {
			LogUtil.e(TAG, prefix
					+ " start login activity failed(Exception)", e);
			callbackError(prefix, new ErrInfo(2), listener);
		}
	}
	
	/**
	 * Builds an RTKTEntity from the login screen's result and reuses doLogin4app. A fresh login
	 * and a stored ticket therefore end in the same TKT exchange and result keys.
	 */
	private void handleLoginResult4Login4app(final Bundle input, final Bundle result, final OnResultListener listener) {
		final String uid = KVUtils.get(result, "uid");
		final String rtkt = KVUtils.get(result, "rtkt");
		final String user = KVUtils.get(result, "username");
		final String loginsource = KVUtils.get(result, "loginsource");
		final String inputaccount = KVUtils.get(result, "inputaccount");
		final String pwd = KVUtils.get(result, "password");
		RTKTEntity entity = new RTKTEntity(user,pwd,uid,rtkt, loginsource, inputaccount);
		doLogin4app(input, entity, listener);
	}

	/**
	 * Binder callback object handed to the launched activity. Its three methods map onto the
	 * listener's result, error and cancel through the guarded helpers.
	 */
	private class BasicActivityResponse extends IActivityResponse.Stub {
		private OnResultListener listener = null;

		public BasicActivityResponse(OnResultListener listener) {
			this.listener = listener;
		}

		public void onResult(Bundle value) {
			callbackResult("", value, listener);
		}

		public void onError(int error, String message) {
			callbackError("", new ErrInfo(error, message), listener);
		}

		public void onCancel() {
			callbackCancel("", listener);
		}
	}

	/**
	 * Returns true only when loginType is exactly "new". A missing key reads as "system" and
	 * returns false.
	 */
	private boolean isSwitchAccount(final Bundle input) {
		String loginType = KVUtils.get(input, "loginType", "system"); 
		return TextUtils.equals(loginType, "new");
	}
	
	/**
	 * Returns true only when loginType is exactly "force".
	 */
	private boolean isForce(final Bundle input) {
		String loginType = KVUtils.get(input, "loginType", "system"); 
		return TextUtils.equals(loginType, "force");
	}
	
	/**
	 * Joins declared method names with ";", for example "invoke;logout;showUpgrade".
	 * getDeclaredMethods also includes private helpers, and the order is unspecified.
	 */
	private String getMethods() {
		StringBuffer sb = new StringBuffer(128);

		boolean first = true;
		Method[] methods = getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (first) {
				first = false;
			} else {
				sb.append(";");
			}

			sb.append(methods[i].getName());
		}

		return sb.toString();
	}

	/**
	 * A null listener is ignored. Anything the listener throws is logged and swallowed, so a
	 * faulty callback cannot break a network callback or invoke.
	 */
	private void callbackResult(final String prefix, final Bundle data,
			final OnResultListener listener) {
		try {
			if (null != listener) {
				listener.onResult(data);
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, prefix + "[data:" + data
					+ "] callback result failed(Throwable)", e);
		}
	}

	/**
	 * Works like callbackResult, but it delivers an ErrInfo to onError.
	 */
	private void callbackError(final String prefix, final ErrInfo error,
			final OnResultListener listener) {
		try {
			if (null != listener) {
				listener.onError(error);
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, prefix + "[error:" + error
					+ "] callback error failed(Throwable)", e);
		}
	}

	/**
	 * Works like callbackResult, but it calls onCancel with no data.
	 */
	private void callbackCancel(final String prefix,
			final OnResultListener listener) {
		try {
			if (null != listener) {
				listener.onCancel();
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, prefix + " callback cancel failed(Throwable)", e);
		}
	}
}
