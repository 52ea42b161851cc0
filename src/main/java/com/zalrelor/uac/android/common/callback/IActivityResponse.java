/*
 * Defines a binder callback with three outcomes: a result bundle, an error code with a message, or
 * a cancel. The Stub receives them in this process. It registers itself under its descriptor in
 * the constructor. onTransact checks the descriptor the caller wrote, calls the matching abstract
 * method, then writes an empty reply with no exception.
 */
package com.zalrelor.uac.android.common.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * binder interface a screen answers its caller through (hand-written, as aidl would make it): the
 * local side, which the account app calls through the binder it is given.
 */
public interface IActivityResponse extends IInterface {

	void onResult(Bundle value) throws RemoteException;

	void onError(int error, String message) throws RemoteException;

	void onCancel() throws RemoteException;

	public static abstract class Stub extends Binder implements IActivityResponse {
		private static final String DESCRIPTOR = "com.zalrelor.uac.android.common.callback.IActivityResponse";
		static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and for a binder from another process, because
		 * queryLocalInterface finds only an object that lives in the same process.
		 */
		public static IActivityResponse asInterface(IBinder obj) {
			IInterface local = null == obj ? null : obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IActivityResponse ? (IActivityResponse) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult:
				data.enforceInterface(DESCRIPTOR);
				// The bundle is read with this class's loader so that parcelable values inside it
				// can be rebuilt.
				onResult(data.readBundle(getClass().getClassLoader()));
				reply.writeNoException();
				return true;
			case TRANSACTION_onError:
				data.enforceInterface(DESCRIPTOR);
				onError(data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_onCancel:
				data.enforceInterface(DESCRIPTOR);
				onCancel();
				reply.writeNoException();
				return true;
			}
			// Other codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
