/*
 * Transport-level failure when no response arrives in time; as an RpcSystemException it counts as
 * transport, not service, failure.
 */
package com.baidu.fengchao.stargate.remoting.exceptions;

/**
 * No response came within the call timeout.
 */
public class RpcTimeoutException extends RpcSystemException {

    private static final long serialVersionUID = 1L;

    public RpcTimeoutException(String message) {
        super(message);
    }

    public RpcTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
