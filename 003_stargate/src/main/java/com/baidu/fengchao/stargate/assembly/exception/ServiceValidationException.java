package com.baidu.fengchao.stargate.assembly.exception;

import com.baidu.fengchao.stargate.common.exceptions.StarException;

/**
 * A service or reference definition cannot be used, e.g. its interface class is missing.
 */
public class ServiceValidationException extends StarException {

    private static final long serialVersionUID = 1L;

    public ServiceValidationException(String message) {
        super(message);
    }

    public ServiceValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
