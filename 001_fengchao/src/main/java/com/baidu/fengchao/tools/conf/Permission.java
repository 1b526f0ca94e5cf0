/*
 * Client groups a service may serve; the doc XML records the value as the service's permission
 * attribute.
 */
package com.baidu.fengchao.tools.conf;

/**
 * service 类是否让不同的客户端调用
 * ALL所有客户端可用，INNER只有内部系统可用,OUTER只有外部dot等系统可用
 * MOBILE只有fengchao等系统可用,EDITOR只用editer等系统可用
 */
public enum Permission {
	ALL, INNER, OUTER, MOBILE,EDITOR
}
