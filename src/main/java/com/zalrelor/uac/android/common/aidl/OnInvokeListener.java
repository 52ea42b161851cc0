package com.zalrelor.uac.android.common.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * callback of an SSO call (hand-written binder interface). SSO is off (TKTResolver.isSSOEnabled),
 * so only the local side exists: no transaction code.
 */
public interface OnInvokeListener extends IInterface {

    void onResult(Bundle result) throws RemoteException;

    void onError(int rcode, String message) throws RemoteException;

    void onCancel() throws RemoteException;

    public static abstract class Stub extends Binder implements OnInvokeListener {
        private static final String DESCRIPTOR = "com.zalrelor.uac.android.common.aidl.OnInvokeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
