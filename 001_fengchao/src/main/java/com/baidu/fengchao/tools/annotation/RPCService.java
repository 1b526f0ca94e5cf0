/*
 * Runtime-retained type annotation marking a class as an RPC service, with an optional service
 * name and a permission defaulting to ALL.
 */
package com.baidu.fengchao.tools.annotation;

import com.baidu.fengchao.tools.conf.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RPCService {
	public String serviceName() default "";
	public Permission permission() default Permission.ALL;
}
