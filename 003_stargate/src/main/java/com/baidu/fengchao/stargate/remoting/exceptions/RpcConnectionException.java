package com.baidu.fengchao.stargate.remoting.exceptions;

/**
 * The provider could not be reached or the connection was lost.
 */
public class RpcConnectionException extends RpcSystemException {

    private static final long serialVersionUID = 1L;

    public RpcConnectionException(String message) {
        super(message);
    }

    public RpcConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
