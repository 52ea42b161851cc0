/*
 * Each service class builds a new one-element host array on every call and reads the system
 * property each time, so a changed property takes effect on the next getHosts call. An empty
 * property counts as unset, and the service's built-in default is used instead.
 */
package com.zalrelor.uac.android.common.http;

/**
 * 服务器主机名。系统属性 zalrelor.uac.host 设置时，所有服务都指向该主机（本机测试用 localhost）。
 */
public class Host {

	public static final String PROPERTY_HOST = "zalrelor.uac.host";

	private static String[] getHosts(String defaultHost) {
		String host = System.getProperty(PROPERTY_HOST);
		return new String[] { null != host && host.length() > 0 ? host : defaultHost };
	}

	// 账号服务器
	public static class Passport {
		public static String[] getHosts() {
			return Host.getHosts("passport.uac-provider.example");
		}
	}

	// 游戏助手消息服务器
	public static class AssistMsgHost {
		public static String[] getHosts() {
			return Host.getHosts("assist.uac-provider.example");
		}
	}

	// 头像上传服务器
	public static class FileUpload {
		public static String[] getHosts() {
			return Host.getHosts("upload.uac-provider.example");
		}
	}
}
