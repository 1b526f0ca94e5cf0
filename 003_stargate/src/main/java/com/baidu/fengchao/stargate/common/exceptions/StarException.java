/*
 * Lets framework errors travel without callers having to declare them; each constructor hands its
 * message and cause straight to RuntimeException.
 */
package com.baidu.fengchao.stargate.common.exceptions;

/**
 * Base of the framework's exceptions; unchecked.
 */
public class StarException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StarException() {
        super();
    }

    public StarException(String message) {
        super(message);
    }

    public StarException(String message, Throwable cause) {
        super(message, cause);
    }

    public StarException(Throwable cause) {
        super(cause);
    }
}
