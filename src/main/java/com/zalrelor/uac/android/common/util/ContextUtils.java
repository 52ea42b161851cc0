/*
 * Holds the application context in a weak reference so other utilities can fetch it without
 * keeping it alive; setContext must run before getContext can return anything.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextUtils {

	private final static String TAG = "ContextUtils";

	private static WeakReference<Context> reference = null;

	/**
	 * Returns null, with a warning naming the process id, when nothing was set or the referenced
	 * context has been collected.
	 */
	public static Context getContext() { 
		Context context = null; 
		if (null != reference) {
			context = reference.get();
		}
		if (null == context) { 
			int pid = android.os.Process.myPid();
			LogUtil.w(TAG, "[pid:"+pid+"] "+"get applicaton context failed");
		}
		return context; 
	} 

	/**
	 * Only the first call initializes PreferenceUtil. Later calls just swap the reference when the
	 * application context differs.
	 */
	public static synchronized void setContext(Context context) {
		if (null != context) {
			if (null == reference) {
				Context appctx = context.getApplicationContext();
				PreferenceUtil.getInstance().init(appctx);
				LogUtil.i(TAG, "[appctx:"+appctx+"]"+"[old:null] "
						+"set application context");
				reference = new WeakReference<Context>(appctx);
			} else {
				Context oldctx = reference.get();
				Context appctx = context.getApplicationContext();
				if (oldctx != appctx) {
					LogUtil.i(TAG, "[appctx:"+appctx+"]"+"[old:"+oldctx+"] "
							+"replace application context");
					reference = new WeakReference<Context>(appctx);
				}
			}

		}
	}

}
