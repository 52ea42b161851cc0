/*
 * initialize only writes one info log naming the first passport host, and it keeps no state.
 */
package com.zalrelor.uac.android.common.http;

import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * 域名解析初始化。主机名交给系统解析（见 Host），这里没有自有的解析缓存。
 */
public class DDNS {

	private static final String TAG = "DDNS";

	public static void initialize() {
		LogUtil.i(TAG, "[hosts:" + Host.Passport.getHosts()[0] + "] resolve host names by the system");
	}
}
