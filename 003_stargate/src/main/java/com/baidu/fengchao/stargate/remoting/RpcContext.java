/*
 * Holds per-thread rpc call data in a ThreadLocal, so each thread gets its own lazily created
 * instance backed by a string-keyed map. The typed accessors for the target URI, method name,
 * parameter types, parameters, local and remote addresses, and session and request ids all read
 * and write that one map. As a result, get() and set(Map) capture or replace the whole state at
 * once, which is how LocalContext saves and restores it. setRequest and setRequestor fill the call
 * fields from a Request and a Requestor.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class RpcContext {
    /**
     * 当前线程的RpcContext值
     */
    private static final ThreadLocal<RpcContext> LOCAL = new ThreadLocal<RpcContext>() {
        @Override
        protected RpcContext initialValue() {
            return new RpcContext();
        }
    };

    /**
     * 远程服务的URI
     */
    private static final String URI_KEY = "uri";

    /**
     * 调用的方法名称
     */
    private static final String METHODNAME_KEY = "methodName";

    /**
     * 调用方法的参数
     */
    private static final String PARMS_KEY = "parmeters";

    /**
     * 调用的方法的参数类型
     */
    private static final String PARMTYPES_KEY = "parameterTypes";

    /**
     * 本地host
     */
    private static final String LOCAL_HOST_KEY = "localHost";

    /**
     * 本地port
     */
    private static final String LOCAL_PORT_KEY = "localPort";

    /**
     * 远程host
     */
    private static final String REMOTE_HOST_KEY = "remoteHost";

    /**
     * 远程port
     */
    private static final String REMOTE_PORT_KEY = "remotePort";

    /**
     * 远程服务URI，方便使用
     */
    private URI uri;

    public static RpcContext getContext() {
        return LOCAL.get();
    }

    /**
     * remove Context
     */
    public static void removeContext() {
        LOCAL.remove();
    }

    /**
     * 存储属性
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Protected, so code outside this package and its subclasses can obtain instances only through
     * getContext.
     */
    protected RpcContext() {

    }

    /**
     * 获取远程服务URI，未缓存时从存储的uri属性解析
     * 
     * @return
     */
    public URI getUri() {
        // On a fresh context, such as one rebuilt by LocalContext.retoreRpcContext, the field is
        // null and the URI is parsed back from the full string that setUri stored in the map.
        if (uri == null) {
            uri = URI.valueOf((String) get(URI_KEY));
        }
        return uri;
    }

    /**
     * Both forms are kept: the object for repeated reads, and the full string in the map, because
     * the map is what get() exposes for saving.
     */
    public void setUri(URI uri) {
        this.uri = uri;
        set(URI_KEY, uri.toFullString());
    }

    /**
     * 获取远程调用的方法名称
     * 
     * @return
     */
    public String getMethodName() {
        return (String) get(METHODNAME_KEY);
    }

    public void setMethodName(String methodName) {
        set(METHODNAME_KEY, methodName);
    }

    /**
     * 获取远程调用的方法名的参数类型列表
     * 
     * @return
     */
    public Class<?>[] getParameterTypes() {
        return (Class<?>[]) get(PARMTYPES_KEY);
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        set(PARMTYPES_KEY, parameterTypes);
    }

    /**
     * 获取远程调用的方法名的参数列表
     * 
     * @return
     */
    public Object[] getParameters() {
        return (Object[]) get(PARMS_KEY);
    }

    public void setParameters(Object[] parameters) {
        set(PARMS_KEY, parameters);
    }

    /**
     * set local host and port
     *
     * @param host
     * @param port
     * @return context
     */
    public RpcContext setLocalAddress(String host, int port) {
        // Negative ports are stored as 0, so setLocalAddress("h", -1) makes getLocalAddressString
        // return "h:0".
        if (port < 0) {
            port = 0;
        }
        set(LOCAL_HOST_KEY, host);
        set(LOCAL_PORT_KEY, port);
        return this;
    }

    public String getLocalAddressString() {
        return getLocalHostName() + ":" + getLocalPort();
    }

    /**
     * get local host name.
     *
     * @return local host name
     */
    public String getLocalHostName() {
        String host = (String) get(LOCAL_HOST_KEY);
        // A missing or empty host falls back to the IP from NetUtils.getLocalHostIP.
        if (host == null || host.length() == 0) {
            return NetUtils.getLocalHostIP();
        }
        return host;
    }

    public RpcContext setRemoteAddress(String host, int port) {
        if (port < 0) {
            port = 0;
        }
        set(REMOTE_HOST_KEY, host);
        set(REMOTE_PORT_KEY, port);
        return this;
    }

    public String getRemoteAddressString() {
        return getRemoteHostName() + ":" + getRemotePort();
    }

    /**
     * There is no fallback here, so with nothing set getRemoteAddressString returns "null:0".
     */
    public String getRemoteHostName() {
        return (String) get(REMOTE_HOST_KEY);
    }

    /**
     * 获取本地服务端口
     *
     * @return
     */
    public int getLocalPort() {
        // An unset port reads as 0; otherwise the Integer stored by the setter is unboxed.
        return get(LOCAL_PORT_KEY) == null ? 0 : (Integer) get(LOCAL_PORT_KEY);
    }

    /**
     * 获取远程服务端口
     * 
     * @return
     */
    public int getRemotePort() {
        return get(REMOTE_PORT_KEY) == null ? 0 : (Integer) get(REMOTE_PORT_KEY);
    }

    /**
     * Returns the live map, not a copy, so a caller holding it sees later changes; LocalContext
     * copies it before saving.
     */
    public Map<String, Object> get() {
        return values;
    }

    public RpcContext set(Map<String, Object> value) {
        // Cleared first, so a null or empty map leaves the context with no entries instead of
        // keeping the old ones.
        values.clear();
        if (value != null && value.size() > 0) {
            values.putAll(value);
        }
        return this;
    }

    /**
     * @param key
     * @param value
     * @return context
     */
    public RpcContext set(String key, Object value) {
        // A null value removes the key, so a later get of that key returns null.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    public RpcContext remove(String key) {
        values.remove(key);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }


    public RpcContext setRequest(Request request) {
        // A null request changes nothing and the existing call fields stay.
        if (request != null) {
            setMethodName(request.getMethodName());
            setParameterTypes(request.getParameterTypes());
            setParameters(request.getParameters());
        }
        return this;
    }
    
    public RpcContext setRequestor(Requestor<?> requestor) {
        // A null requestor leaves the stored URI untouched.
        if (requestor != null) {
            setUri(requestor.getUri());
        }
        return this;
    }

    /**
     * Session and request ids use the fixed keys "stargate.sid" and "stargate.rid", so they are
     * saved and restored through get() and set(Map) along with the other fields.
     */
    public String getSessionID() {
        return (String) get("stargate.sid");
    }

    public void setSessionID(String sessionID) {
        set("stargate.sid", sessionID);
    }

    public String getRequestID() {
        return (String) get("stargate.rid");
    }

    public void setRequestID(String requestID) {
        set("stargate.rid", requestID);
    }
}
