/*
 * Unchecked exception with only the standard message and cause constructors; it carries no extra
 * data and needs no throws clause.
 */
package com.baidu.fengchao.ether.exception;

public class NotExistsInL2Exception extends RuntimeException {

    private static final long serialVersionUID = -7183941127918776194L;

    public NotExistsInL2Exception() {
        super();
    }

    public NotExistsInL2Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public NotExistsInL2Exception(String message) {
        super(message);
    }

    public NotExistsInL2Exception(Throwable cause) {
        super(cause);
    }

}
