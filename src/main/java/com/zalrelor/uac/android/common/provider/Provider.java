package com.zalrelor.uac.android.common.provider;

import android.os.Bundle;

import java.util.List;
import java.util.Set;

/**
 * ticket and account store: per-app TKT, the system RTKT, meta data and user info.
 */
public interface Provider {
	/* per-app ticket */
	TKTEntity getTKT(String appId);

	/**
	 * Returns true only when the ticket was stored.
	 */
	boolean putTKT(String appId, TKTEntity tkt);

	boolean removeTKT(String appId);

	/* system account ticket */
	RTKTEntity getDefaultRTKT();

	RTKTEntity syncRTKT();

	RTKTEntity getRTKT();

	boolean putRTKT(RTKTEntity entity);

	boolean clearRTKT();

	boolean updatePwd(String user, String pwd);

	boolean updateUser(String oldUser, String newUser);

	/* meta data */
	boolean getMetaBoolean(String name, boolean defaultValue);

	boolean putMetaBoolean(String name, boolean value);

	boolean removeMetaBoolean(String name);

	/* user info */
	String getUserItem(String uid, String name);

	boolean putUserItem(String uid, String name, String value);

	boolean removeUserItem(String uid, String name);

	Bundle getUserInfo(String uid);

	boolean putUserInfo(String uid, Bundle userInfo);

	boolean removeUserInfo(String uid);

	/* account history */
	boolean putAccountHistory(String inputAccount, Bundle userInfo);

	List<Bundle> getAccountHistory();

	Set<String> getHistoryInputAccount();
}
