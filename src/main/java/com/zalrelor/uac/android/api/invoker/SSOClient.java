/*
 * Calls the SSO service through a bound AIDL interface, either reading its API version or invoking
 * a named method with a Bundle. Each entry point gets an invoker from the shared SSOConnMgr and
 * waits up to 20000 ms for it. On a DeadObjectException it resets the cached connection and
 * repeats once with the rethrow flag cleared, so a second failure is reported rather than thrown.
 * version hands back its value directly, while invoke delivers the outcome to an OnResultListener
 * through Executor.
 */
package com.zalrelor.uac.android.api.invoker;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.OnResultListener;
import com.zalrelor.uac.android.common.aidl.OnInvokeListener;
import com.zalrelor.uac.android.common.aidl.SSOInvoker;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.ToastHelper;

import java.util.concurrent.TimeUnit;

public class SSOClient {

	private static final String TAG = "SSOClient";
	/**
	 * Used only for the toast shown when the version retry also fails; the connection manager is
	 * given the application context instead.
	 */
	private Context context = null;
	private SSOConnMgr connMgr = null;
	public SSOClient(Context context) {
		this.context = context;
		// The manager is a process-wide singleton built from the first context it receives, so
		// every client shares one binding and one cached invoker.
		this.connMgr = SSOConnMgr.getSSOConnMgr(context.getApplicationContext());
	}
	/**
	 * Returns the remote API version, or -1 when it cannot be read. Calling it on the main thread
	 * while no connection is ready makes the future's wait throw, and doGetVersion turns that into
	 * -1.
	 */
	public int version() {
		int version = -1;
		boolean isDeadObject = false;
		try {
			// The first try passes true, so a dead binder surfaces here as DeadObjectException
			// instead of being handled inside doGetVersion.
			version = doGetVersion(true);
		} catch (DeadObjectException e) {
			isDeadObject = true;
		}
		if (isDeadObject) {
			LogUtil.i(TAG, "reset sso connection and get version again");
			try {
				// Dropping the cached invoker makes the next connect go through the bind path
				// rather than hand back the same dead binder.
				this.connMgr.reset();
				// The second try passes false, so a repeated dead binder is logged, shown as a
				// toast and mapped to -1 inside doGetVersion.
				version = doGetVersion(false);
			} catch (DeadObjectException e) {
				LogUtil.e(TAG, "get sso api version failed(DeadObjectException)", e);
			}
		}
		return version;
	}
	/**
	 * Times the connect wait and the remote call separately for the logs; start is reset after the
	 * wait so invokeMillis covers only the call.
	 */
	private int doGetVersion(boolean throwDeadObject) throws DeadObjectException {
		long start = System.currentTimeMillis();
		long connMillis = 0;
		long invokeMillis = 0;
		int version = -1;
		try {
			SSOConnMgr.SSOFuture<SSOInvoker> future = this.connMgr.connect(null);
			// Blocks up to 20000 ms. A null invoker means the bind failed, timed out or was
			// interrupted; the future's error code is not read here, and the result is simply -1.
			SSOInvoker invoker = future.getResult(20000, TimeUnit.MILLISECONDS);
			connMillis = System.currentTimeMillis() - start;
			start = System.currentTimeMillis();
			if (null != invoker) {
				version = invoker.version();
				invokeMillis = System.currentTimeMillis() - start;
				LogUtil.i(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ "[version:" + version + "] get sso version done");
			} else {
				version = -1;
				invokeMillis = System.currentTimeMillis() - start;
				LogUtil.w(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ "[version:" + version + "] connect failed");
			}
		} catch (DeadObjectException e) {
			invokeMillis = System.currentTimeMillis() - start;
			if (throwDeadObject) {
				LogUtil.e(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ "[version:" + version + "] get sso version failed(DeadObjectException), will invoke again", e);
				// Rethrown only on the first try, so version can reset the connection and retry
				// once.
				throw e;
			} else {
				LogUtil.e(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ "[version:" + version + "] get sso version failed(DeadObjectException)", e);
				ToastHelper.getInstance().shortToast(context,
						"[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + "[version:"
								+ version + "] get sso version failed(DeadObjectException)");
				version = -1;
			}
		} catch (RemoteException e) {
			version = -1;
			invokeMillis = System.currentTimeMillis() - start;
			LogUtil.e(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + "[version:" + version
					+ "] get sso version failed(RemoteException)", e);
		} catch (Throwable e) {
			version = -1;
			invokeMillis = System.currentTimeMillis() - start;
			LogUtil.e(TAG, "[version][connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + "[version:" + version
					+ "] get sso version failed(Throwable)", e);
		}
		return version;
	}
	/**
	 * Always returns 0; the outcome reaches listener through onResult, onError or onCancel.
	 * Example: if bindService returns false, the future completes at once with error 4003,
	 * getResult returns null, and listener.onError receives ErrInfo(4003).
	 */
	public int invoke(final String method, final Bundle input, final OnResultListener listener) throws Exception {
		// Built once so both attempts log under the same method and input.
		String prefix = "[method:" + method + "]" + "[input:" + input + "]";
		boolean isDeadObject = false;
		try {
			doInvoke(prefix, method, input, true, listener);
		} catch (DeadObjectException e) {
			isDeadObject = true;
		}
		if (isDeadObject) {
			LogUtil.i(TAG, prefix + " reset connection and invoke again");
			try {
				// Same reset-and-retry as version; the retry passes false, so a second dead binder
				// becomes ErrInfo(4015) on the listener.
				this.connMgr.reset();
				doInvoke(prefix, method, input, false, listener);
			} catch (DeadObjectException e) {
				LogUtil.e(TAG, prefix + " invoke failed(DeadObjectException)", e);
			}
		}
		return 0;
	}
	/**
	 * A null invoker (bind failure, timeout or interruption) reaches the listener as an error
	 * with the future's code.
	 */
	public int doInvoke(final String prefix, String method, Bundle input, //
			boolean throwDeadObject, OnResultListener listener) throws Exception {
		long start = System.currentTimeMillis();
		long connMillis = 0;
		long invokeMillis = 0;
		try {
			SSOConnMgr.SSOFuture<SSOInvoker> future = this.connMgr.connect(null);
			// On timeout the future records 4014, so after 20000 ms without a connection the
			// listener gets ErrInfo(4014).
			SSOInvoker invoker = future.getResult(20000, TimeUnit.MILLISECONDS);
			connMillis = System.currentTimeMillis() - start;
			start = System.currentTimeMillis();
			if (null == invoker) {
				LogUtil.i(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + " connect failed");
				callbackError(prefix, new ErrInfo(future.getError()), listener);
			} else {
				// The result is not returned here; it arrives later through the callbacks
				// registered in doInvokeMethod.
				doInvokeMethod(prefix, connMillis, invoker, method, input, listener);
				LogUtil.i(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + " do invoke method done");
			}
		} catch (DeadObjectException e) {
			invokeMillis = System.currentTimeMillis() - start;
			if (throwDeadObject) {
				LogUtil.e(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ " invoke failed(DeadObjectException), will invoke again", e);
				throw e;
			} else {
				LogUtil.e(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
						+ " invoke failed(DeadObjectException)", e);
				callbackError(prefix, new ErrInfo(4015), listener);
			}
		} catch (RemoteException e) {
			invokeMillis = System.currentTimeMillis() - start;
			LogUtil.e(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
					+ " invoke failed(RemoteException)", e);
			callbackError(prefix, new ErrInfo(4006), listener);
		} catch (Throwable e) {
			invokeMillis = System.currentTimeMillis() - start;
			LogUtil.e(TAG, prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
					+ " invoke failed(Throwable)", e);
			callbackError(prefix, new ErrInfo(4006), listener);
		}
		return 0;
	}
	private void doInvokeMethod(final String prefix, final long connMillis, SSOInvoker invoker, String method, //
			Bundle input, final OnResultListener listener) throws RemoteException {
		// Captured before the remote call, so each callback logs the time from dispatch to its own
		// arrival, next to the connect time passed in.
		final long start = System.currentTimeMillis();
		// The Stub is a local binder object that the service calls back into; each callback
		// forwards to the listener through the callback helpers.
		invoker.invoke(method, input, new OnInvokeListener.Stub() {

			@Override
			public void onResult(Bundle result) throws RemoteException {
				long invokeMillis = System.currentTimeMillis() - start;
				String timedPrefix = prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
				LogUtil.i(TAG, timedPrefix + " invoke callback(" + KVUtils.toString(result) + ")");
				// The untimed prefix is passed on, so a failure in the listener is logged without
				// the timing fields.
				callbackResult(prefix, result, listener);
			}

			@Override
			public void onError(int rcode, String message) throws RemoteException {
				long invokeMillis = System.currentTimeMillis() - start;
				String timedPrefix = prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
				LogUtil.e(TAG, timedPrefix + " invoke callback(" + rcode + "," + message + ")");
				callbackError(prefix, new ErrInfo(rcode, message), listener);
			}

			@Override
			public void onCancel() throws RemoteException {
				long invokeMillis = System.currentTimeMillis() - start;
				String timedPrefix = prefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
				LogUtil.e(TAG, timedPrefix + " invoke callback(cancel)");
				callbackCancel(prefix, listener);
			}
		});
	}
	private void callbackResult(final String prefix, final Bundle data, //
			final OnResultListener listener) {
		// The listener runs inside Executor.execute rather than inside this callback, and any
		// Throwable it throws is caught and logged so it does not reach the caller.
		Executor.execute(new Executor.RunNoThrowable() {

			@Override
			public void rundo() {
				try {
					if (null != listener) {
						listener.onResult(data);
					}
				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + "[data:" + data + "]" + " callback result failed(Throwable)", e);
				}
			}
		});
	}
	private void callbackError(final String prefix, final ErrInfo error, //
			final OnResultListener listener) {
		// Also used for local failures in doInvoke, so connect errors and remote errors reach the
		// listener the same way.
		Executor.execute(new Executor.RunNoThrowable() {

			@Override
			public void rundo() {
				try {
					if (null != listener) {
						listener.onError(error);
					}
				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + "[error:" + error + "]" + " callback error failed(Throwable)", e);
				}
			}
		});
	}
	private void callbackCancel(final String prefix, final OnResultListener listener) {
		// A null listener is allowed; the call is then skipped.
		Executor.execute(new Executor.RunNoThrowable() {

			@Override
			public void rundo() {
				try {
					if (null != listener) {
						listener.onCancel();
					}
				} catch (Throwable e) {
					LogUtil.e(TAG, prefix + " callback cancel failed(Throwable)", e);
				}
			}
		});
	}
}
