/*
 * Maps a service interface and a method name to a public Method, for calls that arrive carrying
 * only the name. registerMethod checks the implementation and fills one map per interface;
 * getMethod reads it and returns null for an unknown interface or name, or a null name.
 */
package com.baidu.fengchao.stargate.remoting.core;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 服务接口方法缓存：接口 -> 方法名 -> 方法. Calls carry only the method name, so of overloaded
 * methods the first one found is kept.
 */
public class MethodCache {

    private static final ConcurrentMap<Class<?>, ConcurrentMap<String, Method>> METHODS =
            new ConcurrentHashMap<Class<?>, ConcurrentMap<String, Method>>();

    /**
     * 注册服务接口的方法，impl须实现该接口
     */
    public static void registerMethod(Class<?> iface, Object impl) {
        if (!iface.isInstance(impl)) {
            throw new IllegalArgumentException(impl + " does not implement " + iface.getName());
        }
        ConcurrentMap<String, Method> methods = new ConcurrentHashMap<String, Method>();
        for (Method m : iface.getMethods()) {
            // getMethods includes inherited interface methods and has no fixed order; putIfAbsent
            // keeps the first one returned for each name.
            methods.putIfAbsent(m.getName(), m);
        }
        // Registering the same interface again keeps the first map.
        METHODS.putIfAbsent(iface, methods);
    }

    /**
     * 按方法名查找，未注册时返回null
     */
    public static Method getMethod(Class<?> iface, String name) {
        ConcurrentMap<String, Method> methods = METHODS.get(iface);
        return methods == null || name == null ? null : methods.get(name);
    }
}
