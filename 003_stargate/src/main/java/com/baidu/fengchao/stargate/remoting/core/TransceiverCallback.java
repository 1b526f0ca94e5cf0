/*
 * Adapts the user's typed Callback to the Response callback of an asynchronous call: a response
 * carrying an exception goes to handleError, any other to handleResult with its result cast to T.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcBizException;

/**
 * 异步调用时把Response转交给用户的Callback：结果给handleResult，异常给handleError.
 * As on the synchronous path, a service's own exception is handed over without its
 * RpcBizException wrapper.
 */
public class TransceiverCallback<T> implements Callback<Response> {

    private final Callback<T> callback;

    private TransceiverCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public static <T> TransceiverCallback<T> getInstance(Callback<T> callback) {
        return new TransceiverCallback<T>(callback);
    }

    @SuppressWarnings("unchecked")
    public void handleResult(Response response) {
        if (response.hasException()) {
            Throwable e = response.getException();
            // Only a wrapper that has a cause is stripped, so the user sees the service's own
            // exception; other exceptions pass as they are.
            if (e instanceof RpcBizException && e.getCause() != null) {
                e = e.getCause();
            }
            callback.handleError(e);
        } else {
            // The cast is unchecked and erased, so a result of the wrong type fails only where the
            // user's code uses it as T.
            callback.handleResult((T) response.getResult());
        }
    }

    public void handleError(Throwable e) {
        callback.handleError(e);
    }
}
