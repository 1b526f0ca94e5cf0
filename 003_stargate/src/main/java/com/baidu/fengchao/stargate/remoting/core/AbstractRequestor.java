/*
 * Base for requestors: holds the service interface, which must not be null, the service URI, which
 * may be null, and a destroyed flag that isAvailable reports; subclasses supply the call itself.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;

/**
 * Requestor基类，保存服务接口和服务URI
 */
public abstract class AbstractRequestor<T> implements Requestor<T> {

    private final Class<T> iface;

    private final URI uri;

    /**
     * Volatile, so a destroy on one thread is seen by other threads that check isAvailable.
     */
    private volatile boolean destroyed;

    public AbstractRequestor(Class<T> iface, URI uri) {
        if (iface == null) {
            throw new IllegalArgumentException("service interface is null");
        }
        this.iface = iface;
        this.uri = uri;
    }

    public Class<T> getInterface() {
        return iface;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Available until destroyed.
     */
    public boolean isAvailable() {
        return !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public String toString() {
        return iface.getName() + " -> " + uri;
    }
}
