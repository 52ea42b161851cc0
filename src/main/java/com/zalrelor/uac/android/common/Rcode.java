/*
 * Static predicates that sort result codes into the groups callers act on: relogin needed, account
 * unbound, local logout allowed, and authorization acknowledgement.
 */
package com.zalrelor.uac.android.common;

/**
 * 服务端/本地结果码的分类
 */
public class Rcode {

	/** 需要用户同意授权（OAuth2 授权确认），与服务端约定 */
	public static final int ACK_AUTHORIZE = 1030;

	/** 票据失效，需要重新登录 */
	public static boolean isNeedRelogin(int rcode) {
		return 1042 == rcode || 1163 == rcode || 1016 == rcode || 1035 == rcode;
	}

	/** 账号已解绑 */
	public static boolean isUnbind(int rcode) {
		return 1051 == rcode;
	}

	/**
	 * 服务端有应答（0 或服务端错误码）即可清除本地登录；
	 * 网络/HTTP 错误（3000-3999）时保留登录状态
	 */
	public static boolean canLogout(int rcode) {
		// For example, 0 and 1042 give true, 3500 gives false and 4000 gives true.
		return rcode < 3000 || rcode >= 4000;
	}

	/** 需要用户确认授权 */
	public static boolean isAckAuthronize(int rcode) {
		return ACK_AUTHORIZE == rcode;
	}
}
