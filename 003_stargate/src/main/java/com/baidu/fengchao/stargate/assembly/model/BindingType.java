package com.baidu.fengchao.stargate.assembly.model;

/**
 * binding定义
 *
 */
public enum BindingType {

    /**
     * 星门协议binding
     * <p>
     * StarBinding
     */
    STAR
}
