/*
 * Starts the "star" remoting endpoint once the Spring context finishes refreshing, and registers
 * each service it exposes with the registry at RegistryUtil's address. On bean destruction it
 * unregisters those services, destroys the endpoint, and then destroys every registry held by
 * AbstractRegistryFactory. Both paths look up the same endpoint extension and the same registry
 * address, so destroy unregisters whatever getServices returns at that moment.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import com.baidu.fengchao.stargate.assembly.utils.RegistryUtil;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.RegistryFactory;
import com.baidu.fengchao.stargate.registry.core.AbstractRegistryFactory;
import com.baidu.fengchao.stargate.remoting.EndPoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class EndPointStarterBean implements ApplicationListener, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(EndPointStarterBean.class);

    protected final RegistryFactory registryFactory = ExtensionLocator.getInstance(RegistryFactory.class).getExtension(
            "zookeeper");

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // 在当前上下文刷新结束后，启动服务端点
        if (event instanceof ContextRefreshedEvent) {
            LOG.info("接收到容器刷新事件[" + event.getClass() + "] 启动所有远程服务");
            EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension("star");
            // A refresh event can arrive more than once during the context's life; this check
            // starts the server and registers services only while the endpoint is not yet running.
            if (!endPoint.isStarted()) {
                endPoint.startServer();

                // 将服务发布到注册中心
                Registry registry = registryFactory.getRegistry(RegistryUtil.getAddress());
                // One register call is made per service; an exception from one call ends the loop
                // and leaves the later services unregistered.
                List<URI> services = endPoint.getServices();
                for (URI service : services) {
                    LOG.info("注册服务[" + service.toFullString() + "]");
                    registry.register(service);
                }
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // 关闭服务端点时也需要做响应的注销服务
        LOG.info("Endpoint Server destroy...");
        EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension("star");
        Registry registry = registryFactory.getRegistry(RegistryUtil.getAddress());
        List<URI> services = endPoint.getServices();
        // Unregistering has to come before endpoint.destroy and destroyAll, because it still needs
        // both the service list and the registry.
        for (URI service : services) {
            LOG.info("注销服务[" + service.toFullString() + "]");
            registry.unregister(service);
        }
        endPoint.destroy();
        AbstractRegistryFactory.destroyAll();
    }

}
