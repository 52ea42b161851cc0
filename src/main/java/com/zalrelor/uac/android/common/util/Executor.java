/*
 * Runs submitted tasks on one shared cached pool, which creates threads on demand and reuses idle
 * ones. RunNoThrowable wraps a task body so that any Throwable it raises is logged with the given
 * prefix instead of reaching the pool thread.
 */
package com.zalrelor.uac.android.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class Executor {

	private static final String TAG = "Executor";

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		POOL.execute(runnable);
	}

	/**
	 * 捕获所有异常的 Runnable，子类实现 rundo()
	 */
	public static abstract class RunNoThrowable implements Runnable {

		private final String prefix;

		public RunNoThrowable() {
			this("");
		}

		public RunNoThrowable(String prefix) {
			this.prefix = prefix;
		}

		public abstract void rundo();

		@Override
		public void run() {
			try {
				rundo();
			} catch (Throwable e) {
				LogUtil.e(TAG, prefix + " run failed(Throwable)", e);
			}
		}
	}
}
