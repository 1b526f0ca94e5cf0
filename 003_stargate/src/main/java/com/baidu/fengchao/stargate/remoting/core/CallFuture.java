/*
 * Bridges an asynchronous reply to a blocking caller: handleResult or handleError writes its field
 * and releases a one-count latch, and get waits on that latch. Cancellation is not supported, and
 * isDone turns true once either handler has run; a later handler call overwrites its field, but
 * the latch stays open.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 同步调用使用的回调：调用线程在get()上等待结果. The request's timeout is enforced by
 * CallbackManager, which answers with a timeout response.
 */
public class CallFuture<T> implements Callback<T>, Future<T> {

    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Written before countDown, so a thread returning from await sees the value.
     */
    private volatile T result;

    private volatile Throwable error;

    public void handleResult(T msg) {
        result = msg;
        latch.countDown();
    }

    public void handleError(Throwable e) {
        error = e;
        latch.countDown();
    }

    public T get() throws InterruptedException, ExecutionException {
        latch.await();
        return getValue();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // This limit is the caller's own, separate from the request timeout; a reply arriving
        // afterwards is stored but never read by this call.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("no response in " + timeout + " " + unit);
        }
        return getValue();
    }

    /**
     * A runtime error reported through handleError is thrown as it is, so RPC exceptions keep
     * their type; others are wrapped in ExecutionException.
     */
    private T getValue() throws ExecutionException {
        // The error is checked first, so when both handlers have run, the error wins over the
        // result.
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return latch.getCount() == 0;
    }
}
