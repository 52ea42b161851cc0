/*
 * Parcelable wrapper that lets a caller pass a callback object to a screen through an Intent.
 * writeToParcel writes only the wrapped object's binder, and the Parcel constructor turns the
 * received binder back into an IActivityResponse through its Stub. The three forwarding methods
 * catch RemoteException and only log it, so a caller that has died does not stop the answering
 * screen.
 */
package com.zalrelor.uac.android.common.callback;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zalrelor.uac.android.common.util.LogUtil;

/**
 * carries an IActivityResponse binder in an intent (extra "activityResponse"); the started screen
 * answers its caller through it.
 */
public class ActivityResponse implements Parcelable {
	private static final String TAG = "ActivityResponse";

	private IActivityResponse response = null;

	public ActivityResponse(IActivityResponse response) {
		this.response = response;
	}

	private ActivityResponse(Parcel in) {
		// Must read exactly what writeToParcel wrote: a single strong binder.
		response = IActivityResponse.Stub.asInterface(in.readStrongBinder());
	}

	public void onResult(Bundle value) {
		try {
			response.onResult(value);
		} catch (RemoteException e) {
			LogUtil.e(TAG, "callback result failed(RemoteException)", e);
		}
	}

	public void onError(int error, String message) {
		try {
			response.onError(error, message);
		} catch (RemoteException e) {
			LogUtil.e(TAG, "[error:" + error + "] callback error failed(RemoteException)", e);
		}
	}

	public void onCancel() {
		try {
			response.onCancel();
		} catch (RemoteException e) {
			LogUtil.e(TAG, "callback cancel failed(RemoteException)", e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The wrapped response must be non-null here, since asBinder is called on it directly.
		dest.writeStrongBinder(response.asBinder());
	}

	public static final Creator<ActivityResponse> CREATOR = new Creator<ActivityResponse>() {
		@Override
		public ActivityResponse createFromParcel(Parcel in) {
			return new ActivityResponse(in);
		}

		@Override
		public ActivityResponse[] newArray(int size) {
			return new ActivityResponse[size];
		}
	};
}
