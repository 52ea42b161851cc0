/*
 * Every put, remove, update and clear method here returns false, so a caller that checks the
 * result sees failure for any operation a subclass does not override. The list and set getters
 * return null rather than empty collections, so callers must null-check them.
 */
package com.zalrelor.uac.android.common.provider;

import android.os.Bundle;

import java.util.List;
import java.util.Set;

/**
 * base of the providers: every method answers "nothing stored" (null, default value or false);
 * subclasses override what their store holds.
 */
public abstract class BasicProvider implements Provider {

	@Override
	public TKTEntity getTKT(String appId) {
		return null;
	}

	@Override
	public boolean putTKT(String appId, TKTEntity tkt) {
		// False tells the caller that nothing was stored.
		return false;
	}

	@Override
	public boolean removeTKT(String appId) {
		return false;
	}

	@Override
	public RTKTEntity getDefaultRTKT() {
		return null;
	}

	@Override
	public RTKTEntity syncRTKT() {
		// With no store behind it, syncRTKT yields no ticket, just like getRTKT and
		// getDefaultRTKT.
		return null;
	}

	@Override
	public RTKTEntity getRTKT() {
		return null;
	}

	@Override
	public boolean putRTKT(RTKTEntity entity) {
		return false;
	}

	@Override
	public boolean clearRTKT() {
		return false;
	}

	@Override
	public boolean updatePwd(String user, String pwd) {
		return false;
	}

	@Override
	public boolean updateUser(String oldUser, String newUser) {
		return false;
	}

	@Override
	public boolean getMetaBoolean(String name, boolean defaultValue) {
		// Echoes the caller's default. For example, getMetaBoolean("x", true) is true until a
		// subclass keeps real values.
		return defaultValue;
	}

	@Override
	public boolean putMetaBoolean(String name, boolean value) {
		return false;
	}

	@Override
	public boolean removeMetaBoolean(String name) {
		return false;
	}

	@Override
	public String getUserItem(String uid, String name) {
		return null;
	}

	@Override
	public boolean putUserItem(String uid, String name, String value) {
		return false;
	}

	@Override
	public boolean removeUserItem(String uid, String name) {
		return false;
	}

	@Override
	public Bundle getUserInfo(String uid) {
		return null;
	}

	@Override
	public boolean putUserInfo(String uid, Bundle userInfo) {
		return false;
	}

	@Override
	public boolean removeUserInfo(String uid) {
		return false;
	}

	@Override
	public boolean putAccountHistory(String inputAccount, Bundle userInfo) {
		return false;
	}

	@Override
	public List<Bundle> getAccountHistory() {
		return null;
	}

	@Override
	public Set<String> getHistoryInputAccount() {
		return null;
	}
}
