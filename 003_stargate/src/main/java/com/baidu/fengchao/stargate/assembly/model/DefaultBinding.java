/*
 * Shared base for binding descriptions: it stores the id, binding name and URI behind plain
 * getters and setters, and keeps the Spring ApplicationContext handed to setApplicationContext in
 * a protected field for subclasses. Its parseBinding does nothing and dump returns null, so a
 * subclass supplies any parsing or dump text itself; StarBinding parses in its constructor
 * instead. toString prints only the three stored fields and serves as the start of the subclass
 * output.
 */
package com.baidu.fengchao.stargate.assembly.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.w3c.dom.Element;

/**
 * Binding默认实现
 * 
 * @see Binding
 *
 */
public abstract class DefaultBinding implements Binding, ApplicationContextAware {
    /** logger */
    protected static final Logger LOG = LoggerFactory.getLogger(DefaultBinding.class);

    /** applicationContext */
    protected ApplicationContext applicationContext;

    /** description id */
    protected String id;

    /** binding名称 */
    protected String bindingName;

    /** URI */
    protected String bindingURI;

    /**
     * 注入ApplicationContext
     * 
     * @param applicationContext spring上下文
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this when the binding is created as a bean in a context; an instance built
        // with new keeps a null context.
        this.applicationContext = applicationContext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Binding#getBindingName()
     */
    public String getBindingName() {
        return this.bindingName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Binding#getBindingURI()
     */
    public String getBindingURI() {
        return this.bindingURI;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Base#getId()
     */
    public String getId() {
        return this.id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Base#setId(java.lang.String)
     */
    public void setId(String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Base#dump()
     */
    public String dump() {
        return null;
    }

    /**
     * 设置Binding名称
     * 
     * @param bindingName Binding名称
     */
    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    /**
     * 设置binding URI
     * 
     * @param bindingURI binding URI
     */
    public void setBindingURI(String bindingURI) {
        this.bindingURI = bindingURI;
    }

    /**
     * 子类实现
     */
    public void parseBinding(Element dom) {

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A null field appends as the text "null", so a fresh binding prints "id=null,
        // bindingName=null, bindingURI=null".
        sb.append("id=").append(this.id);
        sb.append(", bindingName=").append(this.bindingName);
        sb.append(", bindingURI=").append(this.bindingURI);

        return sb.toString();
    }
}
