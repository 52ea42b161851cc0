package com.zalrelor.uac.android.common.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * binder interface a screen answers its caller through (hand-written, as aidl would make it).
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

        public static IActivityResponse asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityResponse) {
                return (IActivityResponse) local;
            }
            return new Proxy(obj);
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
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActivityResponse {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle value) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeBundle(value);
                transact(TRANSACTION_onResult, data);
            }

            @Override
            public void onError(int error, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(error);
                data.writeString(message);
                transact(TRANSACTION_onError, data);
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                transact(TRANSACTION_onCancel, data);
            }

            private void transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
