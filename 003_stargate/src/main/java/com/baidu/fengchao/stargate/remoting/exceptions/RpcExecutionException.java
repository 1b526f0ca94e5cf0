package com.baidu.fengchao.stargate.remoting.exceptions;

/**
 * The call could not be carried out, e.g. encoding failed or the method is unknown.
 */
public class RpcExecutionException extends RpcException {

    private static final long serialVersionUID = 1L;

    public RpcExecutionException(String message) {
        super(message);
    }

    public RpcExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
