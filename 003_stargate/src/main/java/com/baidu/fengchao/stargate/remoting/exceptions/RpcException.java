/*
 * Root of the remote-call exceptions; both constructors pass message and cause straight to
 * StarException.
 */
package com.baidu.fengchao.stargate.remoting.exceptions;

import com.baidu.fengchao.stargate.common.exceptions.StarException;

/**
 * Failure of a remote call.
 */
public class RpcException extends StarException {

    private static final long serialVersionUID = 1L;

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
