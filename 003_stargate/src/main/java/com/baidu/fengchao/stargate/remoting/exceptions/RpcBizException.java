package com.baidu.fengchao.stargate.remoting.exceptions;

/**
 * The service itself threw; its exception is the cause.
 */
public class RpcBizException extends RpcException {

    private static final long serialVersionUID = 1L;

    public RpcBizException(String message) {
        super(message);
    }

    public RpcBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
