package com.zalrelor.uac.android.common.aidl;

import com.zalrelor.uac.android.common.callback.IActivityResponse;

/**
 * callback of an SSO call: the same three methods as IActivityResponse, on its binder code. SSO is
 * off (TKTResolver.isSSOEnabled), so only the local side is used.
 */
public interface OnInvokeListener extends IActivityResponse {

	/**
	 * Adds nothing of its own; subclasses implement the three IActivityResponse methods.
	 */
	public static abstract class Stub extends IActivityResponse.Stub implements OnInvokeListener {
	}
}
