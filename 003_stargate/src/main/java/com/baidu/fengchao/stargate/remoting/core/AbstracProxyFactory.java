/*
 * Abstract base for ProxyFactory implementations; it adds no members of its own.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.remoting.ProxyFactory;

public abstract class AbstracProxyFactory implements ProxyFactory {

}
