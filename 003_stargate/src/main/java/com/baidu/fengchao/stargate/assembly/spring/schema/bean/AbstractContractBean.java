/*
 * Base for the service and reference beans: the XML parser fills the interface, async interface,
 * group, version and binding through the setters. Spring hands in its bean factory, and each
 * instance looks up the zookeeper registry factory when it is built.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import com.baidu.fengchao.stargate.assembly.model.Binding;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.registry.RegistryFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * 服务发布和服务引用的公共部分：接口、分组、版本和binding，由XML解析器填入
 */
public abstract class AbstractContractBean implements BeanFactoryAware {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractContractBean.class);

    /** 服务接口名 */
    protected String interfaceName;

    /** 服务接口，afterPropertiesSet时加载 */
    @SuppressWarnings("rawtypes")
    protected Class interfaceClass;

    /** 异步接口名，可为空 */
    protected String asyncInterface;

    @SuppressWarnings("rawtypes")
    protected Class asyncInterfaceClass;

    /**
     * Used unless the definition sets a group.
     */
    protected String group = "normal";

    /**
     * Used unless the definition sets a version.
     */
    protected String version = "1.0.0";

    protected Binding binding;

    protected BeanFactory beanFactory;

    /**
     * Looked up by the extension name zookeeper once per instance, during construction, before any
     * setter runs.
     */
    protected final RegistryFactory registryFactory = ExtensionLocator.getInstance(RegistryFactory.class)
            .getExtension("zookeeper");

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setAsyncInterface(String asyncInterface) {
        this.asyncInterface = asyncInterface;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBinding(Binding binding) {
        this.binding = binding;
    }
}
