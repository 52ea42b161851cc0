/*
 * Subclass of BasicWsApi whose overrides wrap the caller's listener in a java.lang.reflect.Proxy
 * before handing it to the base method. Callbacks then pass through a CallbackHandler built with
 * the handler given to get. Each override changes only the listener; other arguments and the
 * boolean result pass straight through. Methods not overridden here receive the listener exactly
 * as passed.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.Context;
import android.os.Handler;

import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.util.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 界面使用的账号接口。get 时给了 handler（界面传主线程的 Handler），界面发起的调用的回调经它投递，
 * 界面可以在回调中直接操作控件；handler 为空时回调仍在工作线程（同 BasicWsApi）。
 */
public class WsApi extends BasicWsApi {

	private static final String TAG = "WsApi";

	private WsApi(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * Creates a new instance on every call; the provider argument is not read.
	 */
	public static WsApi get(Context context, Handler handler, Provider provider) {
		return new WsApi(context, handler);
	}

	/** 把 listener 的回调转到 handler 所在线程。 */
	@SuppressWarnings("unchecked")
	private <T extends OnListener> T post(final T listener, Class<T> type) {
		// With no handler there is nowhere to post, and a null listener has nothing to call. In
		// both cases the argument itself is returned.
		if (null == handler || null == listener) {
			return listener;
		}
		// type must be an interface, because Proxy implements only interfaces. Every call on the
		// returned object then goes through invoke.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				// toString, equals and hashCode run at once on the real listener. Logging and
				// comparisons on the proxy therefore bypass the handler.
				if (Object.class == method.getDeclaringClass()) {
					return method.invoke(listener, args);
				}
				// The call is handed off and invoke returns null right away, so only void
				// callbacks fit this path. A callback with a primitive return type would make the
				// proxy throw NullPointerException.
				new CallbackHandler("[" + method.getName() + "]", handler, listener) {
					@Override
					protected void callback() {
						try {
							method.invoke(listener, args);
						} catch (Exception e) {
							// Exceptions thrown by the listener arrive here wrapped by
							// Method.invoke. They are logged and not passed on.
							LogUtil.e(TAG, "[listener:" + listener + "] callback failed(Exception)", e);
						}
					}
				}.exec();
				return null;
			}
		});
	}

	/** 退出当前应用的登录（注销 tkt）。 */
	public boolean logout4app(String uid, String tkt, String appId, OnCommonListener listener) {
		// Sends an empty string as pwd; uid, tkt and appId pass through unchanged.
		return super.logout(uid, tkt, "", appId, post(listener, OnCommonListener.class));
	}

	/** 临时账号转正：绑定手机号并设置密码（oldAccount、tkt 不上传）。 */
	public boolean forwardPhone(String oldAccount, String phone, String tkt, String activateCode, String uid,
			String password, String appId, OnCommonListener listener) {
		// Calls this class's own six-argument forwardPhone, not super, so the listener is wrapped
		// once, there. Wrapping here as well would nest two proxies.
		return forwardPhone(phone, activateCode, uid, password, appId, listener);
	}

	@Override
	public boolean forwardPhone(String phone, String activateCode, String uid, String password, String appId,
			OnCommonListener listener) {
		return super.forwardPhone(phone, activateCode, uid, password, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean forwardPhoneGetActivateCode(String phone, String appId, OnCommonListener listener) {
		return super.forwardPhoneGetActivateCode(phone, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean login(String account, String pwd, String appId, OnLoginListener listener) {
		return super.login(account, pwd, appId, post(listener, OnLoginListener.class));
	}

	@Override
	public boolean dynamicLogin(String phone, String code, String appId, OnDynamicLoginListener listener) {
		return super.dynamicLogin(phone, code, appId, post(listener, OnDynamicLoginListener.class));
	}

	@Override
	public boolean dynamicLoginGetActivateCode(String phone, String appId, OnCommonListener listener) {
		return super.dynamicLoginGetActivateCode(phone, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean registerPhoneGetActivateCode(String phone, String appId, OnCommonListener listener) {
		return super.registerPhoneGetActivateCode(phone, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean registerPhone(String phone, String activateCode, String password, String nickname, String appId,
			OnRegisterListener listener) {
		return super.registerPhone(phone, activateCode, password, nickname, appId, post(listener, OnRegisterListener.class));
	}

	@Override
	public boolean findpwdPhoneGetActivateCode(String phone, String appId, OnCommonListener listener) {
		return super.findpwdPhoneGetActivateCode(phone, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean findpwdPhoneSetPwd(String phone, String activateCode, String newpassword, String appId,
			OnCommonListener listener) {
		return super.findpwdPhoneSetPwd(phone, activateCode, newpassword, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean bindIdCard(String uid, String tkt, String devid, String idcard, String name, OnCommonListener listener) {
		return super.bindIdCard(uid, tkt, devid, idcard, name, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean updateUserItem(String uid, String tkt, String key, String value, String appId, OnCommonListener listener) {
		return super.updateUserItem(uid, tkt, key, value, appId, post(listener, OnCommonListener.class));
	}

	@Override
	public boolean getBasicUserInfo(String uid, String tkt, String appId, OnBundleListener listener) {
		return super.getBasicUserInfo(uid, tkt, appId, post(listener, OnBundleListener.class));
	}

	@Override
	public boolean getAppInfo(String appId, OnBundleListener listener) {
		return super.getAppInfo(appId, post(listener, OnBundleListener.class));
	}

	@Override
	public boolean getTokenImplicit(String uid, String tkt, String appId, String scope, OnTokenListener listener) {
		return super.getTokenImplicit(uid, tkt, appId, scope, post(listener, OnTokenListener.class));
	}

	@Override
	public boolean getAuthCode(String uid, String tkt, String appId, String scope, OnAuthCodeListener listener) {
		return super.getAuthCode(uid, tkt, appId, scope, post(listener, OnAuthCodeListener.class));
	}

	@Override
	public boolean getUserLogo(String uid, String photoUrl, OnGetUserLogoListener listener) {
		return super.getUserLogo(uid, photoUrl, post(listener, OnGetUserLogoListener.class));
	}
}
