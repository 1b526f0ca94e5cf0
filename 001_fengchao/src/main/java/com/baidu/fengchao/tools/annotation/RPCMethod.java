/*
 * Runtime-retained method annotation naming an RPC method; DRAPIMountAPIImpl reads its returnType
 * to choose between serializing one element or the whole array.
 */
package com.baidu.fengchao.tools.annotation;

import com.baidu.fengchao.tools.conf.ReturnType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RPCMethod {
	public String methodName() default "";
	public ReturnType returnType() default ReturnType.ELEMENT;
}
