package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Requestor;

public interface ProxyFactory {
    /**
     * get proxy object
     *
     * @param requestor
     *            a invoker returned by a proxy
     * @return service's proxy
     */
    <T> T getProxy(Requestor<T> requestor) throws Exception;

    /**
     * get async proxy object
     *
     * @param requestor
     *            a invoker returned by a proxy
     * @param proxyInterface
     *            ,only accept Requestor.class or its subinterface
     * @return service's proxy
     */
    public <T> T getAsyncProxy(Requestor<?> requestor, Class<T> proxyInterface) throws Exception;
}
