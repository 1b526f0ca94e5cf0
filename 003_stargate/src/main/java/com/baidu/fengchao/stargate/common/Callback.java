package com.baidu.fengchao.stargate.common;

/**
 * Receives the outcome of a call that Requestor.request reports asynchronously.
 */
public interface Callback<T> {

    /**
     * get return value.
     */
    void handleResult(T msg);

    /**
     * on exception occurred.
     */
    void handleError(Throwable e);
    
}
