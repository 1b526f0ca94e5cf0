/*
 * Runtime-retained marker for command handler classes, giving the parameter syntax and description
 * text shown to telnet users; both default to empty.
 */
package com.baidu.fengchao.stargate.remoting.telnet;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * command help
 * 
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface Help {
    
    String parameter() default "";
    
    String description() default "";
}
