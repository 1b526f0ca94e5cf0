package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Requestor;

import java.lang.reflect.Proxy;

/**
 * 使用JDK动态代理生成服务代理，调用经RequestorInvocationHandler交给Requestor
 */
public class JdkProxyFactory extends AbstracProxyFactory {

    @SuppressWarnings("unchecked")
    public <T> T getProxy(Requestor<T> requestor) throws Exception {
        Class<T> iface = requestor.getInterface();
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
                new RequestorInvocationHandler(requestor));
    }

    /**
     * The proxy implements the asynchronous interface: its methods end with a Callback parameter
     * and are sent as the service method of the same name without it.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAsyncProxy(Requestor<?> requestor, Class<T> proxyInterface) throws Exception {
        return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class<?>[] { proxyInterface },
                new RequestorInvocationHandler(requestor));
    }
}
