/*
 * Runs requests on the server side by calling the matching method of a local implementation
 * through reflection. The constructor registers the interface's methods with MethodCache. request
 * looks a method up by name, invokes it, and reports every outcome, failures included, through
 * callback.handleResult as an RpcResponse carrying the request id.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.utils.Throwables;
import com.baidu.fengchao.stargate.remoting.RpcContext;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcBizException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述: </b>
 * <p>
 * 服务端请求方,不处理失败统计
 * <p>
 */
public class ServerRequestor<T> extends AbstractRequestor<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerRequestor.class);
    private T impl;


    public ServerRequestor(Class<T> iface, URI uri, T impl) {
        super(iface, uri);
        this.impl = impl;
        MethodCache.registerMethod(iface, impl);
    }

    @Override
    public void request(Request request, Callback<Response> callback)
            throws StarException {
    	// Precondition: the request must be an RpcRequest, or the cast throws ClassCastException.
    	RpcRequest rpcRequest = (RpcRequest)request;
    	
        Method m = MethodCache.getMethod(this.getInterface(), rpcRequest.getMethodName());
        // An unknown method name is answered with an RpcExecutionException response rather than by
        // throwing.
        if (m == null) {
            callback.handleResult(new RpcResponse(rpcRequest.getId(), null, 
            		new RpcExecutionException("No such Service" + this.getUri().getServiceKey())));
        } else {
            try {
                Object returnValue = m.invoke(impl, request.getParameters());
                callback.handleResult(new RpcResponse(rpcRequest.getId(), returnValue, null));
            } catch (InvocationTargetException e) {
                // 记录service端的异常日志, 便于调试.
            	String msg = "Stargate Service checked exception,consumer:" + RpcContext.getContext().getLocalAddressString()
                        + ",provider:" + RpcContext.getContext().getRemoteAddressString() + "\nStackTrace:\n"
                        + Throwables.getStackTraceAsString(e.getTargetException());
                LOG.warn(msg);

                // The service's own exception, not the reflection wrapper, travels inside the
                // RpcBizException, so the client can unwrap it.
                callback.handleResult(new RpcResponse(rpcRequest.getId(), null, new RpcBizException(msg, e.getTargetException())));

            } catch (Throwable e) {
                // Reflection failures such as wrong arguments end up here and are also reported as
                // RpcBizException, so invocation failures are never thrown out of request.
                String msg = "Stargate Service unchecked exception,consumer:" + RpcContext.getContext().getLocalAddressString()
                        + ",provider:" + RpcContext.getContext().getRemoteAddressString() + "\nStackTrace:\n"
                        + Throwables.getStackTraceAsString(e);
                LOG.warn(msg);

                callback.handleResult(new RpcResponse(rpcRequest.getId(), null, new RpcBizException(msg, e)));
            }
        }

    }

}
