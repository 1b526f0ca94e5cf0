/*
 * Publishes a Spring-managed object as a remote service once Spring has set its properties.
 * afterPropertiesSet resolves the contract interface and the target bean. export then picks a
 * local address and port and builds a service URI whose parameters merge this bean's StarBinding
 * with the ServiceGlobalConfig singleton. It hands the URI and the object to the EndPoint
 * extension chosen by the URI's protocol. When the port comes from the LocalCacheUtils fallbacks,
 * the chosen port is written back there so later exports can reuse it.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import com.baidu.fengchao.stargate.assembly.AssemblyConstants;
import com.baidu.fengchao.stargate.assembly.exception.ServiceValidationException;
import com.baidu.fengchao.stargate.assembly.model.StarBinding;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;
import com.baidu.fengchao.stargate.remoting.EndPoint;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;

public class ServiceBean<T> extends AbstractContractBean implements InitializingBean, Ordered {
	/**
	 * Object to publish, fetched from the bean factory by targetBeanName; null until
	 * afterPropertiesSet runs.
	 */
	private T ref;
	private String targetBeanName;

	public int getOrder() {
		// Integer.MIN_VALUE is the highest precedence under Spring's Ordered, so this bean sorts
		// ahead of any ordered bean with a larger value.
		return Integer.MIN_VALUE;
	}

	public void afterPropertiesSet() throws Exception {
		try {
			// Loading through the thread's context class loader, with initialization, lets the
			// interface come from the application's loader; a missing class stops startup with
			// ServiceValidationException.
			interfaceClass = Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			LOG.error("无法从本地加载[" + interfaceName + "]的class", e);
			throw new ServiceValidationException(e.getMessage(), e);
		}
		// A null lookup result is turned into ServiceValidationException, so export is never
		// reached without a target object.
		ref = (T) beanFactory.getBean(targetBeanName);
		if (ref == null) {
			LOG.error("无法从BeanFactory获取[" + interfaceName + "]的对象实例");
			throw new ServiceValidationException("无法从BeanFactory获取[" + interfaceName + "]的对象实例");
		}
		export();
	}

	private synchronized void export() {
		String ip = NetUtils.getLocalHostIP();
		int port = assemblePort();
		String instanceID = SystemPropertiesUtils.getSystemProperty("instance.id", "0");
		// Adds the instance.id system property (default 0) to the port so several instances on one
		// host get separate ports: port 10000 with instance.id 2 exports on 10002. A non-numeric
		// id throws NumberFormatException.
		port = port + Integer.valueOf(instanceID);
		URI serviceURI = new URI.Builder("star", ip, port).params(assembleParams()).build();
		EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension(serviceURI.getProtocol());
		endPoint.export(serviceURI, ref);
	}

	private int assemblePort() {
		StarBinding star = (StarBinding) binding;
		// Precedence is a fixed binding port, then a free port in the binding's min..max range,
		// then the cached direct port, then a free port in the cached range, and last a free port
		// in 10000..11000.
		if (star.getPort() > 0) {
			return star.getPort();
		} else if (star.getPortMin() > 0 && star.getPortMax() > 0) {
			return NetUtils.getFreePort(null, star.getPortMin(), star.getPortMax());
		} else {
			String portDirect = LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT);
			String portMax = LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MAX);
			String portMin = LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MIN);
			if (portDirect != null) {
				return Integer.valueOf(portDirect);
			} else if (portMin != null && portMax != null) {
				int port = NetUtils.getFreePort(null, Integer.valueOf(portMin), Integer.valueOf(portMax));
				// Storing the chosen port under the direct-port key means a later call reaching
				// these fallbacks returns it from the portDirect check instead of probing again.
				LocalCacheUtils.set(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT, port + "");
				return port;
			} else {
				int port = NetUtils.getFreePort(null, 10000, 11000);
				LocalCacheUtils.set(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT, port + "");
				return port;
			}

		}
	}

	private Map<String, String> assembleParams() {
		Map<String, String> params = new HashMap<String, String>();
		// 基本参数
		params.put("interface", interfaceName);
		params.put("group", group);
		params.put("version", version);
		StarBinding star = (StarBinding) binding;
		ServiceGlobalConfig global = ServiceGlobalConfig.getInstance();
		// 并发参数
		if (star.getExecutes() > 0) {
			params.put("executes", star.getExecutes() + "");
		} else if (global.getExecutes() > 0) {
			params.put("executes", global.getExecutes() + "");
		}
		// 权重参数
		if (star.getWeight() > 0) {
			params.put("weight", star.getWeight() + "");
		} else if (global.getWeight() > 0) {
			params.put("weight", global.getWeight() + "");
		}
		// 过滤参数
		if (star.getFilter() != null) {
			params.put("server.filter", star.getFilter());
		} else if (global.getFilter() != null) {
			params.put("server.filter", global.getFilter());
		}

		// 资源限制参数
		if (star.getExecutorPoolSize() > 0) {
			params.put("nettyserver.bizexecutor.pool.size", star.getExecutorPoolSize() + "");
		} else if (global.getExecutorPoolSize() > 0) {
			params.put("nettyserver.bizexecutor.pool.size", global.getExecutorPoolSize() + "");
		}

		if (star.getExecutorMaxMemorySize() > 0) {
			params.put("nettyserver.bizexecutor.max.total.mem", star.getExecutorMaxMemorySize() + "");
		} else if (global.getExecutorMaxMemorySize() > 0) {
			params.put("nettyserver.bizexecutor.max.total.mem", global.getExecutorMaxMemorySize() + "");
		}

		if (star.getExecutorChannelMaxMemorySize() > 0) {
			params.put("nettyserver.bizexecutor.max.channel.mem", star.getExecutorChannelMaxMemorySize() + "");
		} else if (global.getExecutorChannelMaxMemorySize() > 0) {
			params.put("nettyserver.bizexecutor.max.channel.mem", global.getExecutorChannelMaxMemorySize() + "");
		}

		if (star.getExecutorKeepAliveTime() > 0) {
			params.put("nettyserver.bizexecutor.keep.alive.time", star.getExecutorKeepAliveTime() + "");
		} else if (global.getExecutorKeepAliveTime() > 0) {
			params.put("nettyserver.bizexecutor.keep.alive.time", global.getExecutorKeepAliveTime() + "");
		}

		if (star.getRouterClusterTag() != null) {
			params.put("router.cluster.tag", star.getRouterClusterTag());
		} else if (global.getRouterClusterTag() != null) {
			params.put("router.cluster.tag", global.getRouterClusterTag());
		}
		return params;
	}

	public void setTargetBeanName(String targetBeanName) {
		this.targetBeanName = targetBeanName;
	}

}
