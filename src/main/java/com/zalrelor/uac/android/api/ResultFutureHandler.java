package com.zalrelor.uac.android.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LogUtil;

import java.util.concurrent.TimeUnit;

/**
 * An interface for waiting on the completion of an asynchronous operation.
 */
public class ResultFutureHandler implements ResultFuture<Bundle>, OnResultListener {
    /**
     * The debug tag, ResultFutureHandler
     */
    private static final String TAG = "ResultFutureHandler";
    /**
     * Operation whether completion. if done, done is true, else done is false.  
     */
    public volatile boolean done = false;
    /**
     * Operation whether cancel. if cancel, cancel is true, else cancel is false.
     */
    public volatile boolean cancel = false;
    /**
     * Operation error info.
     */
    public ErrInfo error = new ErrInfo(1);
    /**
     * Operation result data.
     */
    public Bundle result = null;
    /**
     * The Future prefix.
     */
    private String prefix = null;
    /**
     * Handler the listener is called on.
     */
    private Handler handler = null;
    /**
     * Invoke the operation Listener.
     */
    private OnResultListener listener = null;
    
    /**
     * @param prefix the log prefix
     * @param handler the handler the listener is called on, may be null
     * @param listener the listener to call back
     */
    public ResultFutureHandler(String prefix, Handler handler, OnResultListener listener) {
        // handler and listener are each used for at most one callback, and both are cleared
        // afterwards.
        this.prefix = prefix;
        this.handler = handler;
        this.listener = listener;
    }
    
    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isCanceled() {
        return cancel;
    }
    
    @Override
    public ErrInfo getError() {
        return error;
    }
    
    @Override
    public Bundle getResult() {
        // The main-thread check runs only while the operation is pending, so a completed future
        // can be read from any thread.
        if (!done) {
            ensureNotOnMainThread();
        }
        synchronized (this) {
            // The wait is not in a loop. An interrupt or spurious wakeup returns result as it
            // stands, which is null if the operation has not finished; an interrupt is kept on
            // the thread.
            if (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "wait future result failed(InterruptedException)", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
        return result;
    }
    
    @Override
    public Bundle getResult(long time, TimeUnit unit) {
        if (!done) {
            ensureNotOnMainThread();
        }
        synchronized (this) {
            if (!done) {
                try {
                    // A time that converts to 0 ms waits with no limit, as Object.wait(0) does. On
                    // timeout, result may still be null.
                    wait(unit.toMillis(time));
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "[time:]"+ "[unit:"+unit+"] wait future result failed(InterruptedException)", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
        return result;
    }

    @Override
    public void onResult(Bundle bundle) {
        // rcode stays 1 only if toResult throws. Listeners then get error 4006, while the
        // exception still propagates after finally.
        int rcode = 1;
        LogUtil.i(TAG, prefix +" callback result("+ bundle +")");
        try {
            result = toResult(bundle);
            rcode = 0;
        } finally {
            cancel = false;
            error = new ErrInfo(rcode);
            synchronized (this) {
                notifyAll();
                done = true;
            }
            if (0 != rcode) {
                callbackError(new ErrInfo(4006));
            } else {
                callbackResult(result);
            }
        }
    }

    @Override
    public void onCancel() {
        // A cancel is recorded with code -1 so getError distinguishes it from real failures.
        cancel = true;
        error = new ErrInfo(-1, "cancel", "The operation has been canceled");
        LogUtil.i(TAG, prefix + " callback cancel");
        synchronized (this) {
            notifyAll();
            done = true;
        }
        callbackCancel();
    }

    @Override
    public void onError(ErrInfo error) {
        cancel = false;
        this.error = error;
        LogUtil.i(TAG, prefix + " callback error("+ error +")");
        synchronized (this) {
            notifyAll();
            done = true;
        }
        callbackError(error);
    }
    
    /**
     * Throws if called on the main thread, where a blocking wait could
     * dead-lock the process or cause an ANR.
     */
    private void ensureNotOnMainThread() {
        final Looper myLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();

        // Threads without a Looper have a null myLooper and may block.
        if ((null != myLooper) && (myLooper == mainLooper)) {
            // We are on main thread... we deadlock if we continue
            IllegalStateException e = new IllegalStateException(
                    "calling on main thread may lead to deadlock " +
                    "and/or ANRs");
            throw e;
        }
    }
    
    /**
     * Delivers the error to the listener once, via the handler if set.
     * @param error
     */
    private void callbackError(final ErrInfo error) {
        // Clearing the handler makes a later callback on this object run directly. Clearing the
        // listener inside the posted task means at most one callback reaches it.
        if (null != handler) {
            handler.post(new Executor.RunNoThrowable("callbackError") {
                public void rundo() {
                    if (null != listener) {
                        listener.onError(error);
                        listener = null;
                    }
                }
            });
            handler = null;
        } else {
            try {
                if (null != listener) {
                    listener.onError(error);
                    listener = null;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "callback error failed(Throwable)", e);
            }
        }
    }
    
    /**
     * Delivers the result to the listener once, via the handler if set.
     * @param result
     */
    private void callbackResult(final Bundle result) {
        if (null != handler) {
            handler.post(new Executor.RunNoThrowable("callbackResult") {
                public void rundo() {
                    if (null != listener) {
                        listener.onResult(result);
                        listener = null;
                    }
                }
            });
            handler = null;
        } else {
            try {
                if (null != listener) {
                    listener.onResult(result);
                    listener = null;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "callback result failed(Throwable)", e);
            }
        }
    }
    
    /**
     * Delivers the cancel to the listener once, via the handler if set.
     */
    private void callbackCancel() {
        if (null != handler) {
            handler.post(new Executor.RunNoThrowable("callbackCancel") {
                public void rundo() {
                    if (null != listener) {
                        listener.onCancel();
                        listener = null;
                    }
                }
            });
            handler = null;
        } else {
            try {
                if (null != listener) {
                    listener.onCancel();
                    listener = null;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "callback cancel failed(Throwable)", e);
            }
        }
    }
    
    /**
     * @param bundle
     * @return the result
     */
    protected Bundle toResult(Bundle bundle) {
        // Subclasses override this to transform the raw bundle. If it throws, onResult reports
        // error 4006.
        return bundle;
    }
}
