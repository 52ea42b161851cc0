package com.zalrelor.uac.android.api;

import android.os.Bundle;

/**
 * The Callback Listener. if the operator is async, so implementation the interface
 * will be callback to achieve normative management SDK error. 
 */
public interface OnResultListener {
    /**
     * Invoked when success and get correct result.
     * @param bundle correct result.
     */
    public void onResult(Bundle bundle);

    /**
     * Invoked when operation error.
     * @param error error message.
     */
    public void onError(ErrInfo error);

    /**
     * Invoked when operation is cancel by user. 
     */
    public void onCancel();
}
