package com.baidu.fengchao.stargate.remoting.exceptions;

/**
 * Failure of the transport rather than of the service; the failover cluster retries on it.
 */
public class RpcSystemException extends RpcException {

    private static final long serialVersionUID = 1L;

    public RpcSystemException(String message) {
        super(message);
    }

    public RpcSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
