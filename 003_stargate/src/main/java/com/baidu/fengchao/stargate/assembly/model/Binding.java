package com.baidu.fengchao.stargate.assembly.model;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Binding - 服务绑定定义，在服务发布和服务引用配置中定义
 * 
 * @see StarBinding
 *
 */
public interface Binding extends Base {

    /**
     * 获取binding类型
     * 
     * @return
     */
    BindingType getBindingType();

    /**
     * 获取binding名称
     * 
     * @return
     */
    String getBindingName();

    /**
     * 获取URI
     * 
     * @return
     */
    String getBindingURI();

    /**
     * 获得参数样式
     * 
     * @return
     */
    Map<String, String> getBindingParams();

    /**
     * 设置binding名称
     * 
     * @param bindingName
     */
    void setBindingName(String bindingName);

    /**
     * 设置binding URI
     * 
     * @param bindingURI
     */
    void setBindingURI(String bindingURI);

    /**
     * 解析binding
     * 
     * @param dom
     */
    void parseBinding(Element dom);
}
