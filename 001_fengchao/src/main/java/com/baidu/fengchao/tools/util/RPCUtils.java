package com.baidu.fengchao.tools.util;

import com.baidu.fengchao.tools.annotation.RPCService;

import org.springframework.aop.support.AopUtils;

/**
 * RPC服务工具类
 */
public class RPCUtils {

    private RPCUtils() {
    }

    /**
     * The class behind a Spring proxy (JDK or CGLIB); the nearest class carrying RPCService.
     */
    public static Class<?> getTargetClass(Object instance) {
        Class<?> targetClass = AopUtils.getTargetClass(instance);
        for (Class<?> c = targetClass; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(RPCService.class)) {
                return c;
            }
        }
        return targetClass;
    }
}
