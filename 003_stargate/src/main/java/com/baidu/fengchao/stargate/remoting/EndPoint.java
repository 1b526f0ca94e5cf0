/*
 * Declares the facade over servers and clients: export publishes a service object at a URI,
 * reference yields a Requestor for a remote type, and the other methods start, list, look up by id
 * and destroy what it holds.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;

import java.util.List;

/**
 * END POINT 为 server/client的门面
 */
public interface EndPoint {

    <T> void export(URI uri, T service) throws RpcException;

    /**
     * reference服务
     *
     * @param type
     */
    <T> Requestor<T> reference(Class<T> type, URI uri) throws RpcException;

    void destroy();
    void startServer();
    List<URI> getServices();
    List<Server> getServers();
    Requestor<?> getServiceResquestor(String id);
    boolean isStarted();
}
