/*
 * Binds each element name of the custom XML namespace to a parser. Spring calls init once and then
 * hands every matching element to the registered instance, so one parser instance serves all
 * elements of that name and must not keep per-element state.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * XML解析配置的命名空间的入口文件
 */
public class StargateNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        // Registry config
        registerBeanDefinitionParser("registry", new RegistryDefinitionParser());
        // Monitor config
        registerBeanDefinitionParser("monitor", new MonitorDefinitionParser());
        // Service config
        registerBeanDefinitionParser("service", new ServiceBeanDefinitionParser());
        // Reference config
        registerBeanDefinitionParser("reference", new ReferenceBeanDefinitionParser());
        // Service global parameter config.
        registerBeanDefinitionParser("serviceGlobal", new ServiceGlobalDefinitionParser());
        // Reference global parameter config.
        registerBeanDefinitionParser("referenceGlobal", new ReferenceGlobalDefinitionParser());
    }

}
