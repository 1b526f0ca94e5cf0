/*
 * Builds and caches the client-side proxy that Spring hands out for a remote service interface.
 * afterPropertiesSet loads the interface and the optional async interface, then picks the cluster
 * strategy and the "jdk" proxy factory; getObject creates the proxy on the first request. If the
 * binding has a direct URL, each listed address becomes a requestor, and the cluster merges them
 * over a fixed directory. Otherwise the bean subscribes a RegistryDirectory to the registry and
 * merges that instead. Call parameters come from the binding, falling back to
 * ReferenceGlobalConfig, and destroy tears down the directory and the subscription.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import com.baidu.fengchao.stargate.assembly.exception.ServiceValidationException;
import com.baidu.fengchao.stargate.assembly.model.StarBinding;
import com.baidu.fengchao.stargate.assembly.utils.RegistryUtil;
import com.baidu.fengchao.stargate.cluster.Cluster;
import com.baidu.fengchao.stargate.cluster.directory.StaticDirectory;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.core.AbstractRegistryFactory;
import com.baidu.fengchao.stargate.registry.core.RegistryDirectory;
import com.baidu.fengchao.stargate.remoting.EndPoint;
import com.baidu.fengchao.stargate.remoting.ProxyFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * Description: StarGate消费端 出于集群的Bean 主要工作提供远程的代理对象
 */
public class ReferenceBean<T, S extends T> extends AbstractContractBean implements InitializingBean, DisposableBean,
        FactoryBean<S>, Ordered {

    // 代理过程类,用户产生通信的代理对象
    private ProxyFactory proxyFactory;
    // 访问远程服务的集群类
    private Cluster cluster;
    // 服务请求发送类，为每个远程服务生成一个，私有类不对外公开
    private Requestor<T> requestor;
    // 代理Bean的顺序
    private int order = Integer.MAX_VALUE;
    // 注册中心引用
    private Registry registry;
    // 注册中心Directory用以获取服务提供端远程地址
    private RegistryDirectory<T> directory;
    // 消费端URI
    private URI referenceURI;

    /**
     * This field is static, so every ReferenceBean instance shares it. The first bean destroyed
     * with a registry set flips it to false and destroys all registries; later beans only
     * unsubscribe.
     */
    private static AtomicBoolean needDestroyRegistry = new AtomicBoolean(true);

    // 变量，是否异步方式
    private boolean async;

    // 缓存的代理对象
    private S proxy;

    public ReferenceBean() {
        super();
    }

    /**
     * InitializingBean 方法实现：解析接口，构建容错集群、获取代理工厂
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        try {
            // The class is loaded through the thread context class loader with initialization, so
            // a missing class fails here at startup rather than at the first call.
            interfaceClass = Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
            // async is switched on only when an async interface name has text; a null or blank
            // name keeps the synchronous proxy path.
            if (StringUtils.hasText(asyncInterface)) {
                async = true;
                asyncInterfaceClass = Class.forName(asyncInterface, true,
                        Thread.currentThread().getContextClassLoader());
            }
        }
        catch (ClassNotFoundException e) {
            LOG.error("无法从本地加载[" + interfaceName + "或者 " + asyncInterface + "]的class", e);
            throw new ServiceValidationException(e.getMessage(), e);
        }
        StarBinding star = (StarBinding) binding;
        // A null, empty or whitespace-only cluster name falls back to the "failfast" extension;
        // any other name is passed through as given.
        if (star.getCluster() == null || star.getCluster().trim().equals("")) {
            cluster = ExtensionLocator.getInstance(Cluster.class).getExtension("failfast");
        }
        else {
            cluster = ExtensionLocator.getInstance(Cluster.class).getExtension(star.getCluster());
        }
        // get proxy factory
        proxyFactory = ExtensionLocator.getInstance(ProxyFactory.class).getExtension("jdk");
    }

    @Override
    public void destroy() throws Exception {
        LOG.info("ReferenceBean destroy");
        doDestroy();
    }

    /**
     * The method is synchronized, so two destroy calls on the same bean do not interleave.
     * Directory failures are only logged, so the unsubscribe below still runs.
     */
    private synchronized void doDestroy() {
        try {
            if (directory != null) {
                LOG.info("Directory destroy.");
                directory.destroy();
            }
        }
        catch (Exception e) {
            LOG.warn("Directory destroy error.");
        }

        // Only refer assigns registry, so these steps are skipped by a bean built on the
        // direct-URL path or never asked for its object; such a bean never unsubscribes or
        // triggers destroyAll.
        if (registry != null) {
            registry.unsubscribe(referenceURI, directory);

            if (needDestroyRegistry.get()) {
                LOG.info("ReferenceBean destroy all registry.");
                needDestroyRegistry.set(false);
                AbstractRegistryFactory.destroyAll();
            }
        }
    }

    /**
     * Ordered 方法实现
     */
    @Override
    public int getOrder() {
        // Defaults to Integer.MAX_VALUE, the lowest precedence under Spring's Ordered contract,
        // and nothing in this class changes it.
        return order;
    }

    /**
     * FactoryBean 方法实现
     */
    @Override
    public S getObject() throws Exception {
        // Built on first use and cached. If creation threw, the next call tries again.
        if (proxy == null) {
            proxy = createProxy();
        }
        return proxy;
    }

    /**
     * FactoryBean 方法实现
     */
    @Override
    public Class<?> getObjectType() {
        return interfaceClass;
    }

    /**
     * FactoryBean 方法实现
     */
    @Override
    public boolean isSingleton() {
        // Spring treats the returned proxy as one shared instance for this bean.
        return true;
    }

    /**
     * 创建代理类，不同协议下的不同逻辑 1. 如果指定了直连URL 此时走直连逻辑（不需要注册中心） 2.
     * 否则通过注册中心订阅服务提供端
     */
    private S createProxy() {
        // A non-null direct URL selects the direct path, which never touches the registry;
        // otherwise the consumer subscribes through the registry.
        StarBinding star = (StarBinding) binding;

        // 代理逻辑
        if (star.getDirectURL() != null) {
            return proxyDirect();
        }
        else {
            return proxyCluster();
        }
    }

    private S proxyDirect() {
        // List<Requestor> & Cluster together to form a Requestor
        List<Requestor<T>> requestors = new ArrayList<Requestor<T>>();
        // One requestor is made per comma-separated address, in the order listed, and the cluster
        // then merges them over a StaticDirectory built from that list.
        List<URI> uris = getDirectURI();
        for (URI uri : uris) {
            requestors.add(referDirect(uri));
        }

        requestor = cluster.merge(new StaticDirectory<T>(requestors));
        try {
            if (async) {
                // The async proxy is built for asyncInterfaceClass rather than interfaceClass, so
                // S must match that type. The cast to S is unchecked, so a mismatch shows up only
                // where the proxy is used.
                return (S) proxyFactory.getAsyncProxy(requestor, asyncInterfaceClass);
            }
            else {
                return (S) proxyFactory.getProxy(requestor);
            }
        }
        catch (Exception e) {
            LOG.error("创建服务接口[" + interfaceName + "]代理失败", e);
            throw new ServiceValidationException("创建服务接口[" + interfaceName + "]代理失败", e);
        }
    }

    private S proxyCluster() {
        // refer also stores referenceURI, registry and directory in fields; doDestroy and the
        // catch below rely on them to undo the subscription.
        requestor = refer(RegistryUtil.getAddress());
        try {
            if (async) {
                return (S) proxyFactory.getAsyncProxy(requestor, asyncInterfaceClass);
            }
            else {
                return (S) proxyFactory.getProxy(requestor);
            }
        }
        catch (Exception e) {
            LOG.error("创建服务接口[" + interfaceName + "]代理失败", e);
            // the subscription made by refer is undone, as a later getObject subscribes again
            registry.unsubscribe(referenceURI, directory);
            throw new ServiceValidationException("创建服务接口[" + interfaceName + "]代理失败", e);
        }
    }

    /**
     * Subscribes to the registry at registryURI and returns a requestor that the cluster builds
     * over the subscribed directory. The consumer URI has scheme "star", an empty host, port 0 and
     * the parameters from getParams. It is kept in referenceURI because unsubscribing needs the
     * same URI.
     */
    private Requestor<T> refer(URI registryURI) {
        // 获取消费端URL
        referenceURI = new URI.Builder("star", "", 0).params(getParams()).build();

        // Registry
        registry = registryFactory.getRegistry(registryURI);

        // Directory
        directory = new RegistryDirectory<T>(interfaceClass, referenceURI);
        // The directory gets its registry before subscribe is called, so it already holds the
        // registry if subscribe notifies it.
        directory.setRegistry(registry);

        registry.subscribe(referenceURI, directory);

        requestor = cluster.merge(directory);

        return requestor;
    }

    /**
     * The parameter shadows the referenceURI field, so direct references leave that field null.
     */
    private Requestor<T> referDirect(URI referenceURI) {
        EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension("star");
        return endPoint.reference(interfaceClass, referenceURI);
    }

    /**
     * Builds the parameter map sent with the consumer URI. interface, group and version are always
     * put, even when null. For every other setting the binding's value wins, then the global one;
     * if neither is set, the key is left out. Numbers count as set only when greater than zero,
     * and strings when non-null, so an empty string in the binding still overrides the global
     * value. Example: binding retries 0 with global retries 3 gives retries=3; binding retries 2
     * gives retries=2; both 0 leave no retries key.
     */
    private Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("interface", interfaceName);
        params.put("group", group);
        params.put("version", version);

        StarBinding star = (StarBinding) binding;
        ReferenceGlobalConfig global = ReferenceGlobalConfig.getInstance();
        // remoting has no global fallback and always comes from the binding.
        params.put("remoting", star.getBindingName());

        if (star.getLoadBalance() != null) {
            params.put("loadbalance", star.getLoadBalance());
        }
        else if (global.getLoadBalance() != null) {
            params.put("loadbalance", global.getLoadBalance());
        }

        if (star.getConnections() > 0) {
            // The connections setting is sent under the key actives as a decimal string, so 8
            // becomes "8".
            params.put("actives", star.getConnections() + "");
        }
        else if (global.getConnections() > 0) {
            params.put("actives", global.getConnections() + "");
        }

        if (star.getRetryTimes() > 0) {
            params.put("retries", star.getRetryTimes() + "");
        }
        else if (global.getRetryTimes() > 0) {
            params.put("retries", global.getRetryTimes() + "");
        }

        if (star.getRetryPeriod() > 0) {
            params.put("retries.period", star.getRetryPeriod() + "");
        }
        else if (global.getRetryPeriod() > 0) {
            params.put("retries.period", global.getRetryPeriod() + "");
        }

        if (star.getConcurrentTimeout() > 0) {
            params.put("active.timeout", star.getConcurrentTimeout() + "");
        }
        else if (global.getConcurrentTimeout() > 0) {
            params.put("active.timeout", global.getConcurrentTimeout() + "");
        }

        if (star.getCallTimeout() > 0) {
            params.put("call.timeout", star.getCallTimeout() + "");
        }
        else if (global.getCallTimeout() > 0) {
            params.put("call.timeout", global.getCallTimeout() + "");
        }

        if (star.getRouter() != null) {
            params.put("router", star.getRouter());
        }
        else if (global.getRouter() != null) {
            params.put("router", global.getRouter());
        }

        if (star.getRouterPriority() > 0) {
            params.put("priority", star.getRouterPriority() + "");
        }
        else if (global.getRouterPriority() > 0) {
            params.put("priority", global.getRouterPriority() + "");
        }

        if (star.getRouterIdRuleBuild() != null) {
            params.put("router.id.rule.build", star.getRouterIdRuleBuild());
        }
        else if (global.getRouterIdRuleBuild() != null) {
            params.put("router.id.rule.build", global.getRouterIdRuleBuild());
        }

        if (star.getRouterIdRuleLoc() != null) {
            params.put("router.id.rule.loc", star.getRouterIdRuleLoc());
        }
        else if (global.getRouterIdRuleLoc() != null) {
            params.put("router.id.rule.loc", global.getRouterIdRuleLoc());
        }

        if (star.getRouterIdSrcIndex() != null) {
            params.put("router.id.src.index", star.getRouterIdSrcIndex());
        }
        else if (global.getRouterIdSrcIndex() != null) {
            params.put("router.id.src.index", global.getRouterIdSrcIndex());
        }

        if (star.getRourerIdSrcAccess() != null) {
            params.put("router.id.src.access", star.getRourerIdSrcAccess());
        }
        else if (global.getRourerIdSrcAccess() != null) {
            params.put("router.id.src.access", global.getRourerIdSrcAccess());
        }

        if (star.getFilter() != null) {
            params.put("client.filter", star.getFilter());
        }
        else if (global.getFilter() != null) {
            params.put("client.filter", global.getFilter());
        }

        if (star.getExecutorPoolSize() > 0) {
            params.put("nettyclient.bizexecutor.pool.size", star.getExecutorPoolSize() + "");
        }
        else if (global.getExecutorPoolSize() > 0) {
            params.put("nettyclient.bizexecutor.pool.size", global.getExecutorPoolSize() + "");
        }

        if (star.getExecutorMaxMemorySize() > 0) {
            params.put("nettyclient.bizexecutor.max.total.mem", star.getExecutorMaxMemorySize() + "");
        }
        else if (global.getExecutorMaxMemorySize() > 0) {
            params.put("nettyclient.bizexecutor.max.total.mem", global.getExecutorMaxMemorySize() + "");
        }

        if (star.getExecutorChannelMaxMemorySize() > 0) {
            params.put("nettyclient.bizexecutor.max.channel.mem",
                    star.getExecutorChannelMaxMemorySize() + "");
        }
        else if (global.getExecutorChannelMaxMemorySize() > 0) {
            params.put("nettyclient.bizexecutor.max.channel.mem", global.getExecutorChannelMaxMemorySize()
                    + "");
        }

        if (star.getExecutorKeepAliveTime() > 0) {
            params.put("nettyclient.bizexecutor.keep.alive.time", star.getExecutorKeepAliveTime() + "");
        }
        else if (global.getExecutorKeepAliveTime() > 0) {
            params.put("nettyclient.bizexecutor.keep.alive.time", global.getExecutorKeepAliveTime() + "");
        }

        if (star.getStatusExpireTime() > 0) {
            params.put("status.expire.time", star.getStatusExpireTime() + "");
        }
        else if (global.getStatusExpireTime() > 0) {
            params.put("status.expire.time", global.getStatusExpireTime() + "");
        }

        // 快速失败参数
        if (star.getFailedCheck() > 0) {
            params.put("failed.check", star.getFailedCheck() + "");
        }
        else if (global.getFailedCheck() > 0) {
            params.put("failed.check", global.getFailedCheck() + "");
        }

        // 可用性的检测类全限制名
        if (star.getClusterAvailableCheck() != null) {
            params.put("cluster.availablecheck", star.getClusterAvailableCheck());
        }
        else if (global.getClusterAvailableCheck() != null) {
            params.put("cluster.availablecheck", global.getClusterAvailableCheck());
        }

        return params;
    }

    /**
     * 获取直连远程服务的URL，并且放入相关的参数
     */
    private List<URI> getDirectURI() {
        StarBinding star = (StarBinding) binding;
        // Addresses are split on commas without trimming, so "a, b" yields " b" as the second
        // address.
        String[] referenceAddress = star.getDirectURL().split(",");
        List<URI> uris = new ArrayList<URI>();
        for (String address : referenceAddress) {
            URI uri = URI.valueOf(address);
            // getParams builds a new map for each address, and the URI returned by addParameters
            // is the one kept.
            uris.add(uri.addParameters(getParams()));
        }
        return uris;
    }

}
