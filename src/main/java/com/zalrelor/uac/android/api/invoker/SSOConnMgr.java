/*
 * Holds one process-wide binding to the SSO service and hands each caller a future for the
 * resulting invoker. connect completes the future at once when an invoker is cached; otherwise it
 * queues the future and, if no bind is in flight, calls bindService. When the service connects,
 * the invoker is cached and the queued futures are completed on a single-thread executor. A bind
 * failure completes only the caller's future, with an error code. Waiting on an unfinished future
 * from the main thread is refused.
 */
package com.zalrelor.uac.android.api.invoker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalrelor.uac.android.common.Config;
import com.zalrelor.uac.android.common.aidl.SSOInvoker;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SSOConnMgr {
	private static final String TAG = "SSOConnMgr";
	private static SSOConnMgr connMgr = null;
	private Context context = null;
	/**
	 * Cached binder proxy; non-null means connected. reset and onServiceDisconnected clear it.
	 */
	private SSOInvoker invoker = null;
	/**
	 * True while a bind is outstanding, so concurrent connect calls queue behind it instead of
	 * binding again.
	 */
	private boolean isConnecting = false;
	private ScheduledExecutorService executor = //
			Executors.newSingleThreadScheduledExecutor();
	/**
	 * Futures waiting for the current bind; guarded by this, and swapped out as a whole when the
	 * bind completes.
	 */
	private List<BasicFutureListener> futures = new ArrayList<BasicFutureListener>();
	/**
	 * Android delivers these callbacks on the main thread, which is why blocking there for a
	 * future is refused.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.i(TAG, "on sso service disconnected ...");
			SSOConnMgr.this.invoker = null;
			SSOConnMgr.this.isConnecting = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.i(TAG, "on sso service connected ...");
			SSOConnMgr.this.isConnecting = false;
			onServiceConnectedCallback(service);
		}
	};
	private SSOConnMgr(Context context) {
		this.context = context;
	}
	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore their context
	 * argument.
	 */
	public static synchronized SSOConnMgr getSSOConnMgr(Context context) {
		if (null == connMgr) {
			connMgr = new SSOConnMgr(context);
		}
		return connMgr;
	}
	/**
	 * Drops only the cached invoker; the binding and isConnecting stay as they are.
	 */
	public void reset() {
		synchronized (this) {
			this.invoker = null;
		}
	}
	/**
	 * Returns the future straight away; a Throwable escaping the bind attempt completes it with
	 * error 1, and waiting for the result is the caller's job.
	 */
	public SSOFuture<SSOInvoker> connect(OnConnListener listener) {
		BasicFutureListener future = new BasicFutureListener(null, listener);
		long startMillis = System.currentTimeMillis();
		long millis = 0;
		try {
			doConnectSSO(future);	
		} catch (Throwable e) {
			millis = System.currentTimeMillis() - startMillis;
			LogUtil.e(TAG, "[millis:" + millis + "]" + " do connect sso failed(Throwable)");
			future.error(1);
		}
		return future;
	}
	/**
	 * Under the lock there are three outcomes: a cached invoker completes the future at once, a
	 * bind in flight just queues it, and otherwise it is queued and a new bind starts.
	 */
	private void doConnectSSO(BasicFutureListener future) {
		synchronized (this) {
			if (null != this.invoker) {
				future.set(this.invoker);
			} else {
				putFuture(future);
				if (false == this.isConnecting) {
					this.isConnecting = true;
					int rcode = 1;
					LogUtil.i(TAG, "connect sso service ...");
					try {
						boolean ok = false;
						String action = "com.zalrelor.uac.ACCESS_SSO";
						Intent intent = new Intent(action);

						String ssopkg = Config.getUacPkgName();
						LogUtil.i(TAG, "sso pkgName : "+ssopkg);
						intent.setPackage(ssopkg);
						
						ok = this.context.bindService(intent, //
								this.serviceConnection, Context.BIND_AUTO_CREATE);
						// A false return from bindService becomes rcode 4003; an exception becomes
						// 2.
						rcode = ok ? 0 : 4003;
						LogUtil.i(TAG, "doConnectSSO bindservice end rcode = "+rcode);
						if (false == ok) {
							LogUtil.w(TAG, "connect sso service failed");
						}
					} catch (Throwable e) {
						LogUtil.e(TAG, "connect sso service failed(Throwable)", e);
						this.isConnecting = false;
						rcode = 2;
					}
					// On failure only this caller's future is removed and failed, so its waiter
					// wakes at once with rcode instead of waiting out its timeout.
					if (0 != rcode) {
						this.isConnecting = false;
						removeFuture(future);
						future.error(rcode);
					} else {
						this.isConnecting = true;
					}
				} else {
					LogUtil.i(TAG, "sso service is connecting, will listener ...");
				}
			}
		}	
	}
	private void onServiceConnectedCallback(IBinder service) {
		SSOInvoker sso = SSOInvoker.Stub.asInterface(service);
		synchronized (this) {
			this.invoker = sso;
		}
		// Waiters are released on the executor thread rather than inside this callback. Because
		// the invoker was stored first, a connect call either sees it or is already in the list
		// taken here.
		execute(new Runnable() {
			@Override
			public void run() {
				List<BasicFutureListener> fls = getAndClearFutures();
				for (BasicFutureListener future : fls) {
					future.set(sso);
				}
			}
		});
	}
	private void execute(Runnable runnable) {
		if (false == executor.isShutdown() && false == executor.isTerminated()) {
			executor.execute(runnable);
		} else {
			LogUtil.e(TAG, "[executor:" + executor.hashCode() + "]" + " executor is shutdown");
		}
	}
	private void putFuture(BasicFutureListener future) {
		synchronized (this) {
			// FutureTask keeps Object's identity equality, so this only stops the same future
			// object from being added twice.
			if (false == futures.contains(future)) {
				futures.add(future);
			}
		}
	}
	private void removeFuture(BasicFutureListener future) {
		synchronized (this) {
			futures.remove(future);
		}
	}
	private List<BasicFutureListener> getAndClearFutures() {
		List<BasicFutureListener> fls = null;
		synchronized (this) {
			// The list is replaced rather than cleared, so the taken futures are completed outside
			// the lock.
			fls = this.futures;
			this.futures = new ArrayList<BasicFutureListener>();
		}
		return fls;
	}
	public interface SSOFuture<V> {
		public int getError();
		public V getResult();
		public V getResult(long timeout, TimeUnit unit);
	}
	/**
	 * A FutureTask used as a settable result: its callable only throws, and completion comes from
	 * set or error. error starts at 1 and becomes 0 on success.
	 */
	public class BasicFutureListener extends FutureTask<SSOInvoker> implements SSOFuture<SSOInvoker> {
		private Handler handler = null;
		private OnConnListener listener = null;
		private int error = 1;
		public BasicFutureListener(Handler handler, OnConnListener listener) {
			super(new Callable<SSOInvoker>() {

				@Override
				public SSOInvoker call() throws Exception {
					throw new IllegalStateException("this should never be called");
				}
				
			});
			this.handler = handler;
			this.listener = listener;
		}
		@Override
		public int getError() {
			return error;
		}
		@Override
		public SSOInvoker getResult() {
			// Waiting is refused on the main thread only while the result is not ready; a
			// completed future can be read on any thread.
			if (false == isDone()) {
				ensureNotOnMainThread();
			}
			try {
				return get();
			} catch (InterruptedException e) {
				error = -1;
				LogUtil.e(TAG, "wait future result failed(InterruptedException)", e);
			} catch (ExecutionException e) {
				error = 1;
				LogUtil.e(TAG, "wait future result failed(ExecutionException)", e);
			}
			return null;
		}
		@Override
		public SSOInvoker getResult(long timeout, TimeUnit unit) {
			if (false == isDone()) {
				ensureNotOnMainThread();	
			}
			try {
				return get(timeout, unit);
			} catch (InterruptedException e) {
				error = -1;
				LogUtil.e(TAG, "wait future result failed(InterruptedException)", e);
			} catch (ExecutionException e) {
				error = 1;
				LogUtil.e(TAG, "wait future result failed(ExecutionException)", e);
			} catch (TimeoutException e) {
				// The future is left pending; the caller gets null and reads 4014 from getError.
				error = 4014;
				LogUtil.e(TAG, "wait future result failed(TimeoutException)", e);
			}
			return null;
		}
		public void error(int error) {
			// Completes with a null result so waiters wake up at once. error is written first,
			// so a waiter that wakes up reads it.
			this.error = error;
			super.set(null);
			handleDoneCallback(null, this.handler, this.listener);		
		}
		@Override
		public void set(SSOInvoker invoker) {
			this.error = 0;
			super.set(invoker);
			handleDoneCallback(invoker, this.handler, this.listener);		
		}
		/**
		 * With a handler the listener runs on that handler's thread; without one it runs inline on
		 * the thread completing the future, and its failures are logged.
		 */
		private void handleDoneCallback(final SSOInvoker invoker, //
				final Handler handler, final OnConnListener listener) {
			if (null != handler) {
				handler.post(new Executor.RunNoThrowable("callback for connected") {

					@Override
					public void rundo() {
						if (null != listener) {
							listener.onConnected(invoker);
						}}
				});	
			} else {
				try {
					if (null != listener) {
						listener.onConnected(invoker);
					}
				} catch (Throwable e) {
					LogUtil.e(TAG, "callback for connected failed(Throwable)", e);
				}	
			}
		}
		private void ensureNotOnMainThread() {
		    Looper myLooper = Looper.myLooper();
		    Looper mainLooper = Looper.getMainLooper();
		    // myLooper is null on threads without a Looper, so those threads pass the check.
		    if (null != myLooper && myLooper == mainLooper) {
		        IllegalStateException e = new IllegalStateException(//
		        		"calling on main thread may lead to deadlock and/or ANRs");
		        throw e;
		    }
		}
	}
	public interface OnConnListener {
		public void onConnected(SSOInvoker invoker);
	}
}
