package com.zalrelor.uac.android.api;

import java.util.concurrent.TimeUnit;

/**
 * Operator processing async.
 */
public interface ResultFuture<V> {

    /**
     * Check wether the operation is completion.
     * @return the operation was completion.
     */
    public boolean isDone();

    /**
     * Check wether the operation is cancel. if operation is Cancel or user Cancel,
     * the interface will be return true, else return false.
     * @return the operation was cancel.
     */
    public boolean isCanceled();

    /**
     * Get the error info of the operation.
     * @return the error info.
     */
    public ErrInfo getError();

    /**
     * Get the operation result. when the operation is not completion, will be block
     * process, understand the operation final error or the result will be right.  
     * @return the operation result
     */
    public V getResult();

    /**
     * Get the result specify the wait timeout, if operation is not completion, this 
     * method will be block immediately using specify timeout, if over is still not
     * completion. will be return.
     * @param timeout the timeout configuration.
     * @param unit the time unit.
     * @return the operation result
     */
    public V getResult(long timeout, TimeUnit unit);
}
