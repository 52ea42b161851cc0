/*
 * The context argument is ignored and every caller shares one instance. APNEntry is a plain holder
 * of access point name, proxy host and port, and getAPN never builds one.
 */
package com.zalrelor.uac.android.common.http;

import android.content.Context;

/**
 * 接入点代理。直连失败时 HTTPTransporter 取代理重试；这里不配置代理，getAPN 返回 null（直连）。
 */
public class APNManager {

	private static final APNManager instance = new APNManager();

	public static APNManager getAPNManager(Context context) {
		return instance;
	}

	public APNEntry getAPN() {
		return null;
	}

	public static class APNEntry {
		private String apn;
		private String proxy;
		private int port;

		public APNEntry(String apn, String proxy, int port) {
			this.apn = apn;
			this.proxy = proxy;
			this.port = port;
		}

		public String getApn() {
			return apn;
		}

		public String getProxy() {
			return proxy;
		}

		public int getPort() {
			return port;
		}
	}
}
