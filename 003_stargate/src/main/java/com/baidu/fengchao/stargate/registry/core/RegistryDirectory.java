/*
 * Holds the live, shuffled list of Requestors for one service key and keeps it in step with the
 * registry. setRegistry must be called before doList or any node callback, because both use the
 * registry. The first doList fills the list lazily, from registry lookup when the registry is
 * reachable and otherwise from the local disk cache. As a NotifyListener, every node event
 * re-reads the full provider list from the registry. refreshRequestor builds a new map that reuses
 * Requestors whose merged URI string is unchanged, writes the URIs to the local store, swaps in
 * the map and destroys the Requestors that dropped out.
 */
package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.cluster.directory.AbstractDirectory;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.Assert;
import com.baidu.fengchao.stargate.common.utils.UriUtils;
import com.baidu.fengchao.stargate.registry.NotifyListener;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.remoting.EndPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RegistryDirectory
 */
public class RegistryDirectory<T> extends AbstractDirectory<T> implements
        NotifyListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(RegistryDirectory.class);

    /** service全地址 -> Requestor */
    private Map<String, Requestor<T>> requestorMap = new ConcurrentHashMap<String, Requestor<T>>();

    /**
     * The list doList hands out. It is copy-on-write, so a caller's iterator keeps a stable
     * snapshot while a refresh clears and refills it.
     */
    private List<Requestor<T>> requestors = new CopyOnWriteArrayList<Requestor<T>>();

    /** Service自编码 */
    private final String serviceKey;

    /** Service接口类型 */
    private final Class<T> serviceType;

    /** 目录URI */
    private volatile URI directoryUri;

    /** Registry配置对象 */
    private volatile Registry registry;

    /**
     * constructor
     * 
     * @param serviceType
     * @param uri
     */
    public RegistryDirectory(Class<T> serviceType, URI uri) {
        super(uri);
        Assert.notNull(serviceType, "service type is null.");
        // The service key must have text because it names the local-store entry and appears in log
        // messages.
        Assert.hasText(uri.getServiceKey(), "serviceKey is null.");
        this.serviceType = serviceType;
        this.serviceKey = uri.getServiceKey();
        this.directoryUri = uri;
    }

    @Override
    public Class<T> getInterface() {
        return serviceType;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    protected List<Requestor<T>> doList(Request request) throws StarException {

        // The unlocked size check is the fast path; the second check inside the lock ensures that
        // only one thread performs the first lookup. If that lookup yields no Requestors, the list
        // stays empty and the next call tries again.
        if (requestors.size() == 0) {
            synchronized (this) {
                List<URI> requestorUris;
                if (requestors.size() == 0) {
                    // 远程可用，从注册中心获取
                    if (registry.isAvailable()) {
                        // Needs setRegistry to have been called; a null registry fails here.
                        requestorUris = registry.lookup(directoryUri);
                    } else {
                        // 远程不可用，启动使用缓存
                        requestorUris = registry.localLookup(directoryUri);

                    }
                    refreshRequestor(requestorUris);
                }
            }
        }

        return requestors;
    }

    @Override
    public void nodeChildrenChanged(String path) {
        // The path argument is not used: every event re-reads the complete child list for
        // directoryUri.
        refreshRequestor(registry.lookup(directoryUri));
    }

    @Override
    public void nodeDataChanged(String path) {
        refreshRequestor(registry.lookup(directoryUri));
    }

    @Override
    public void nodeDeleted(String path) {
        refreshRequestor(registry.lookup(directoryUri));
    }

    private void destroyAllRequestors() {
        if (requestorMap != null) {
            // Iterates over a copy of the values and logs each destroy failure, so every Requestor
            // gets its destroy call. Only the map is cleared; the requestors list is left as it
            // is.
            for (Requestor<T> requestor : new ArrayList<Requestor<T>>(
                    requestorMap.values())) {
                try {
                    requestor.destroy();
                } catch (Throwable t) {
                    LOG.warn("Failed to destroy service " + serviceKey
                            + " to provider " + requestor.getUri(), t);
                }

            }
            requestorMap.clear();
        }
    }

    @Override
    public void destroy() {
        destroyAllRequestors();

        // This directory's own Requestors are destroyed before the superclass tears down.
        super.destroy();
    }

    /**
     * getRegistry
     * 
     * @return this.registry
     */
    public Registry getRegistry() {
        return registry;
    }

    /**
     * setRegistry
     * 
     * @param registry
     *            The registry to set.
     */
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    /**
     * Synchronized on this, the same monitor doList locks, so the lazy fill and node notifications
     * never run at the same time.
     */
    private synchronized void refreshRequestor(List<URI> requestorUris) {
        // An empty result means the registry lists no providers. The current Requestors' URIs are
        // appended to the caller's list, so the old providers are kept. Example: the registry
        // returns [] while the map holds A and B, so the list becomes [A,B], A and B are reused,
        // and [A,B] is written to the local store.
        if (requestorUris.size() == 0) {
            // 全挂本地恢复，用老的URI
            List<Requestor<T>> requestorList = new ArrayList<Requestor<T>>(
                    requestorMap.values());
            for (Requestor<T> requestor : requestorList) {
                requestorUris.add(requestor.getUri());
            }
        }
        // 如果URI还是为零 则直接返回
        if (requestorUris.size() == 0) {
            // Reached only when the registry returned nothing and no Requestor exists yet, for
            // example a first fill before any provider has registered.
            return;
        }

        // Read before the swap, because toRequestors looks up the current requestorMap to reuse
        // Requestors.
        Map<String, Requestor<T>> newUriRequestorMap = toRequestors(requestorUris);
        Map<String, Requestor<T>> oldUriRequestorMap = requestorMap;
        // 如果NEW XX为空返回,所有的服务全部挂掉会返回NEW XX[size=0]
        if (newUriRequestorMap == null
                || newUriRequestorMap.size() == 0) {
            // Every reference attempt failed, so the current map, the list and the local store are
            // all left unchanged.
            LOG.error("uris to requestors error .requestorUris.size :"
                    + requestorUris.size()
                    + ", requestor.size :0. uris :"
                    + requestorUris.toString());
            return;
        }

        // The local cache is written only once at least one Requestor could be built from these
        // URIs.
        registry.updateLocal(directoryUri.getServiceKey(), requestorUris);
        requestorMap = newUriRequestorMap;
        requestors.clear();
        requestors.addAll(requestorMap.values());
        // Shuffled so that different clients do not all start with providers in the same order.
        Collections.shuffle(requestors); // 打散列表
        try {
            // Runs after the swap; if it fails, the failure is logged and the new map and list
            // stay in place.
            destroyUnusedRequestors(oldUriRequestorMap, newUriRequestorMap);
        } catch (Exception e) {
            LOG.warn("destroyUnusedRequestors error. ", e);
        }

    }

    /**
     * Find requestors' fullString which are in old but not in new.
     * 
     * @param oldRequestorMap
     * @param newRequestorMap
     */
    private void destroyUnusedRequestors(
            Map<String, Requestor<T>> oldRequestorMap,
            Map<String, Requestor<T>> newRequestorMap) {

        // 如果new和old里面都有对应的值的对象，那么则对old里面的对象不做处理，否则对old里面的对象进行销毁
        if (newRequestorMap == null || newRequestorMap.size() == 0) {
            destroyAllRequestors();
            return;
        }

        List<String> deleted = new ArrayList<String>();
        if (oldRequestorMap != null) {

            Collection<Requestor<T>> newRequestors = newRequestorMap.values();

            for (Map.Entry<String, Requestor<T>> entry : oldRequestorMap
                    .entrySet()) {
                // Reused Requestors are the same instances in both maps, so only entries missing
                // from the new map are picked for destruction.
                if (!newRequestors.contains(entry.getValue())) {
                    deleted.add(entry.getKey());
                }
            }
        }

        for (String uri : deleted) {
            if (uri != null) {
                // Removing from the old map affects only that detached map, because requestorMap
                // already points to the new one.
                Requestor<T> requestor = oldRequestorMap.remove(uri);
                // double check if it is used
                if (requestor != null) {
                    try {
                        requestor.destroy();
                        LOG.debug("destory requestor[" + requestor.getUri()
                                + "] success. ");
                    } catch (Exception e) {
                        LOG.warn("destory requestor[" + requestor.getUri()
                                + "] faild. " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private Map<String, Requestor<T>> toRequestors(List<URI> uris) {
        // refreshRequestor treats this null the same as an empty map.
        if (uris == null || uris.size() == 0) {
            return null;
        }
        ConcurrentHashMap<String, Requestor<T>> newUriRequestorMap = new ConcurrentHashMap<String, Requestor<T>>();
        for (final URI providerUri : uris) {

            // Provider and directory settings are merged before the key is taken, so the key and
            // the Requestor both reflect the merged URI.
            URI uri = mergeUri(providerUri);
            String key = uri.toFullString();
            // 如果URL已经被引用过，则复用已有的Requestor
            // 例如全部的requestorUris都不能用后返回的都是老的缓存的地址
            Requestor<T> requestor = requestorMap.get(key);
            if (requestor == null) { // 缓存中不应该存在null值
                try {
                    // The EndPoint extension is selected by the protocol of the merged URI.
                    EndPoint endPoint = ExtensionLocator.getInstance(
                            EndPoint.class).getExtension(uri.getProtocol());
                    requestor = endPoint.reference(serviceType, uri);
                } catch (Throwable t) {
                    // A provider that cannot be referenced is logged and skipped; the remaining
                    // providers are still built.
                    LOG.error("Failed to refer requestor for interface:"
                            + serviceType + ",uri:(" + uri + ")" + t.getMessage(), t);
                }
            }

            if (requestor != null) {
                // 新的Requestor对象放入新的映射中
                newUriRequestorMap.putIfAbsent(key, requestor);
            }

        }
        return newUriRequestorMap;
    }

    /**
     * 完成配置合并，把注册中心的合并到目录中心 result = merge(uri, directoryUri)
     */
    private URI mergeUri(URI providerUri) {
        return UriUtils.mergeUri(providerUri, directoryUri);
    }

    /**
     * getDirectoryUri
     * 
     * @return this.directoryUri
     */
    @Override
    public URI getUri() {
        return directoryUri;
    }

}
