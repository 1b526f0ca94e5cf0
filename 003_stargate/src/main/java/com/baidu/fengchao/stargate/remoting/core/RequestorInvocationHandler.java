/*
 * Turns calls on a dynamic proxy into RpcRequests sent through one Requestor. A method whose last
 * parameter is a Callback is sent asynchronously and returns null. Any other call blocks on a
 * CallFuture until the response arrives.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.utils.Arrays;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcBizException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcSystemException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestorInvocationHandler implements InvocationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RequestorInvocationHandler.class);
    private final Requestor<?> requestor;

    public RequestorInvocationHandler(Requestor<?> requestor) {
        this.requestor = requestor;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length > 0 
            		&& (parameterTypes[parameterTypes.length - 1] instanceof Class)
            		&& Callback.class.isAssignableFrom(parameterTypes[parameterTypes.length-1])) {
                // The trailing callback is removed from both the arguments and the types:
                // foo(String, Callback) called with ("x", cb) sends types [String] and arguments
                // ["x"].
                Object[] finalArgs = Arrays.copyOf(args,args.length-1);
                Class<?>[] finalParameterTypes = Arrays.copyOf(parameterTypes, parameterTypes.length-1);

                Callback<?> callback = (Callback<?>) args[args.length -1];
                //异步
                requestor.request(new RpcRequest(requestor.getUri(), method.getName(), finalParameterTypes,finalArgs), TransceiverCallback.getInstance(callback));
                
                return null;
            }else{
                CallFuture<Response> callFuture = new CallFuture<Response>();
                RpcRequest request = new RpcRequest(requestor.getUri(), method.getName(), parameterTypes, args);

                //同步
                requestor.request(request, callFuture);
               
                // get() blocks until the requestor completes callFuture, and the value of
                // recreate() on that response is what the proxy method returns.
                return callFuture.get().recreate();
            }
        } catch (RpcBizException ree) {
            LOG.warn(ree.getMessage());
            throw ree.getCause();
        } catch (RpcSystemException rce) {
           throw rce;
        } catch (Throwable e) {
            throw new RpcExecutionException("not expected exception", e);
        } 
        
    }
}
