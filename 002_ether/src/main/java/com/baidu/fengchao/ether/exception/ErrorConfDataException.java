/*
 * Unchecked exception that ChunkMemoryCacheRefreshOperation throws when local configuration files
 * cannot be read or decoded; it adds no fields beyond RuntimeException.
 */
package com.baidu.fengchao.ether.exception;

public class ErrorConfDataException extends RuntimeException {

    private static final long serialVersionUID = -4340670191144993572L;

    public ErrorConfDataException() {

    }

    public ErrorConfDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorConfDataException(String message) {
        super(message);
    }

    public ErrorConfDataException(Throwable cause) {
        super(cause);
    }

}
