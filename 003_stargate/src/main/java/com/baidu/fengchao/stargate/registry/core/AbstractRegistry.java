/*
 * Base registry that checks arguments and delegates the ZooKeeper-level work to four subclass
 * hooks. register and subscribe queue their hooks on a four-thread pool and return at once, while
 * unregister and unsubscribe run their hooks on the calling thread. Each URI passed to register is
 * kept in a copy-on-write list, so destroy can unregister them all and a subclass can replay them.
 * Local lookups and updates go to the JVM-wide RegistryLocalStore singleton, which destroy also
 * closes.
 */
package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.Assert;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;
import com.baidu.fengchao.stargate.registry.NotifyListener;
import com.baidu.fengchao.stargate.registry.Registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRegistry implements Registry {
    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /** registry中心地址 */
    private URI registryUri;
    /** 已经注册service列表 */
    private final List<URI> registered = new CopyOnWriteArrayList<URI>();

    /**
     * register and subscribe run their hooks here; after destroy calls shutdown, new tasks are
     * rejected by the executor.
     */
    private final ExecutorService registryExecutor = Executors.newFixedThreadPool(
            4, new CustomizableThreadFactory("RegistryAsyncWorker", true));

    public AbstractRegistry(URI uri) {
        Assert.notNull(uri, "registry uri == null");
        this.registryUri = uri;
    }

    @Override
    public URI getUri() {
        return registryUri;
    }

    public List<URI> getRegistered() {
        return registered;
    }

    protected abstract void doRegister(URI uri);

    protected abstract void doUnregister(URI uri);

    protected abstract void doSubscribe(URI uri, NotifyListener listener);

    protected abstract void doUnsubscribe(URI uri, NotifyListener listener);

    @Override
    public void register(final URI uri) {
        Assert.notNull(uri, "register uri == null");
        registryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRegister(uri);
                LOG.info("Registry Success: " + uri);
            }
        });

        // The URI is recorded as soon as the task is queued, before doRegister has run on the
        // worker thread.
        registered.add(uri);
    }

    @Override
    public void unregister(URI uri) {
        Assert.notNull(uri, "unregister uri == null");
        // Runs synchronously; if doUnregister throws, the URI stays in the registered list.
        doUnregister(uri);
        LOG.info("Unregister: " + uri);
        registered.remove(uri);
    }

    @Override
    public void subscribe(final URI uri, final NotifyListener listener) {
        Assert.notNull(uri, "subscribe uri == null");
        Assert.notNull(listener, "subscribe listener == null");
        registryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doSubscribe(uri, listener);
            }
        });

        // Logged when the task is queued, not when doSubscribe has finished.
        LOG.info("Subscribe: " + uri);

    }

    @Override
    public void unsubscribe(URI uri, NotifyListener listener) {
        Assert.notNull(uri, "unsubscribe uri == null");
        Assert.notNull(listener, "unsubscribe listener == null");
        doUnsubscribe(uri, listener);
        LOG.info("Unsubscribe: " + uri);
    }

    @Override
    public void destroy() {
        LOG.info("Destroy registry: " + getUri());
        // Each failure is logged and the loop moves on, so one bad URI does not stop the others
        // from being unregistered.
        for (URI uri : getRegistered()) {
            try {
                unregister(uri);
            } catch (Throwable t) {
                LOG.warn(t.getMessage(), t);
            }
        }

        // Queued register and subscribe tasks may still run after this returns; only new
        // submissions are refused.
        registryExecutor.shutdown();

        // 关闭本地存储文件
        RegistryLocalStore.getInstance().close();

    }

    @Override
    public String toString() {
        return getUri().toString();
    }

    /** {@inheritDoc} */
    @Override
    public List<URI> localLookup(URI uri) {
        // Keyed by the URI's service key, the same key RegistryDirectory passes to updateLocal;
        // uri must not be null.
        return RegistryLocalStore.getInstance().get(uri.getServiceKey());
    }

    /** {@inheritDoc} */
    @Override
    public void updateLocal(String key, List<URI> requestorUris) {
        RegistryLocalStore.getInstance().put(key, requestorUris);
    }

}
