/*
 * Unchecked exception with the usual message and cause constructors; it adds no state, so methods
 * may throw it without declaring it.
 */
package com.baidu.fengchao.ether.exception;

public class ErrorConfNameException extends RuntimeException {

    private static final long serialVersionUID = -1676501192952658417L;

    public ErrorConfNameException() {
        super();
    }

    public ErrorConfNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorConfNameException(String message) {
        super(message);
    }

    public ErrorConfNameException(Throwable cause) {
        super(cause);
    }

}
