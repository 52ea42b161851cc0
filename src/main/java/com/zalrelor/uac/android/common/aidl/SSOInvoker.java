package com.zalrelor.uac.android.common.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * the account app's SSO service (hand-written binder interface). SSO is off
 * (TKTResolver.isSSOEnabled) and the account app is not here, so only the local side exists: a
 * remote binder gives no invoker.
 */
public interface SSOInvoker extends IInterface {

	int version() throws RemoteException;

	void invoke(String method, Bundle input, OnInvokeListener listener) throws RemoteException;

	public static abstract class Stub extends Binder implements SSOInvoker {
		private static final String DESCRIPTOR = "com.zalrelor.uac.android.common.aidl.SSOInvoker";

		public static SSOInvoker asInterface(IBinder obj) {
			// queryLocalInterface returns null for a binder from another process, so only an
			// in-process invoker is ever returned.
			IInterface local = null == obj ? null : obj.queryLocalInterface(DESCRIPTOR);
			// instanceof is false for null, which covers both a null binder and a foreign one.
			return local instanceof SSOInvoker ? (SSOInvoker) local : null;
		}
	}
}
