package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.URI;

import java.util.UUID;

/**
 * 一次远程调用的请求，经codec编码后发往服务端。服务URI以字符串传输，服务端据其serviceKey找到服务
 */
public class RpcRequest implements Request {

    private String id;

    private String uri;

    private String methodName;

    private Class<?>[] parameterTypes;

    private Object[] parameters;

    private transient URI parsedUri;

    /**
     * for the codec
     */
    RpcRequest() {
    }

    public RpcRequest(URI uri, String methodName, Class<?>[] parameterTypes, Object[] parameters) {
        // The id keys the callback and the saved context of this call, so it must be unique in the
        // process: a random UUID.
        this.id = UUID.randomUUID().toString();
        this.uri = uri == null ? null : uri.toFullString();
        this.parsedUri = uri;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    /**
     * The URI of the service called, null when none was given.
     */
    public URI getUri() {
        if (parsedUri == null && uri != null) {
            parsedUri = URI.valueOf(uri);
        }
        return parsedUri;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String toString() {
        return "RpcRequest[id=" + id + ", method=" + methodName + ", uri=" + uri + "]";
    }
}
