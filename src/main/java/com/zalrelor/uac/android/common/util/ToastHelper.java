/*
 * Posts each short toast to the main looper. The application context is used when there is one, so
 * the posted task does not keep the caller's context; a null context is ignored.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 可在任意线程调用，Toast 统一投递到主线程显示
 */
public class ToastHelper {

	private static final ToastHelper INSTANCE = new ToastHelper();

	public static ToastHelper getInstance() {
		return INSTANCE;
	}

	public void shortToast(final Context context, final String msg) {
		if (null == context) return;
		final Context appctx = (null != context.getApplicationContext()) ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
