/*
 * Checked exception that only carries a caller-supplied message.
 */
package com.baidu.fengchao.tools.api.error;

public class InvalidMethodSignatureException extends Exception {

    public InvalidMethodSignatureException(String string) {
        super(string);
    }
    
}
