/*
 * Unchecked exception offering the four standard RuntimeException constructors and nothing more,
 * so callers are not forced to catch it.
 */
package com.baidu.fengchao.ether.exception;

public class NonExistsKeyException extends RuntimeException {

    private static final long serialVersionUID = -6364693989837425638L;

    public NonExistsKeyException() {
        super();
    }

    public NonExistsKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonExistsKeyException(String message) {
        super(message);
    }

    public NonExistsKeyException(Throwable cause) {
        super(cause);
    }

}
