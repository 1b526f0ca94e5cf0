/*
 * Holds process-wide service defaults in one eagerly created instance behind a private
 * constructor, so every caller of getInstance shares the same mutable fields. ServiceBean reads it
 * while assembling a service's parameters and uses a value only when the service's own binding
 * leaves that setting at zero or null. The setters are plain field writes with no synchronization.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

/**
 * 服务的全局配置
 */
public class ServiceGlobalConfig {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final ServiceGlobalConfig instance = new ServiceGlobalConfig();

	public static final ServiceGlobalConfig getInstance() {
		return instance;
	}

	private ServiceGlobalConfig() {
	}

	// 基本参数
	private int executes;
	/**
	 * Numeric fields start at zero and strings at null; ServiceBean treats those as unset and then
	 * adds no parameter for them.
	 */
	private int weight;
	private String filter;

	// 资源限制参数
	private long executorPoolSize;
	private long executorMaxMemorySize;
	private long executorChannelMaxMemorySize;
	private long executorKeepAliveTime;

	private String routerClusterTag;

	@Override
	public String toString() {
		// Produces space-prefixed name=value pairs; a fresh instance after setWeight(5) prints "
		// executes=0 weight=5 filter=null executorPoolSize=0 ..." and so on through
		// routerClusterTag.
		StringBuffer sb = new StringBuffer();
		sb.append(" executes=" + executes);
		sb.append(" weight=" + weight);
		sb.append(" filter=" + filter);
		sb.append(" executorPoolSize=" + executorPoolSize);
		sb.append(" executorMaxMemorySize=" + executorMaxMemorySize);
		sb.append(" executorChannelMaxMemorySize=" + executorChannelMaxMemorySize);
		sb.append(" executorKeepAliveTime=" + executorKeepAliveTime);
		sb.append(" routerClusterTag=" + routerClusterTag);
		return sb.toString();
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getExecutes() {
		return executes;
	}

	public void setExecutes(int executes) {
		this.executes = executes;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public long getExecutorPoolSize() {
		return executorPoolSize;
	}

	public void setExecutorPoolSize(long executorPoolSize) {
		this.executorPoolSize = executorPoolSize;
	}

	public long getExecutorMaxMemorySize() {
		return executorMaxMemorySize;
	}

	public void setExecutorMaxMemorySize(long executorMaxMemorySize) {
		this.executorMaxMemorySize = executorMaxMemorySize;
	}

	public long getExecutorChannelMaxMemorySize() {
		return executorChannelMaxMemorySize;
	}

	public void setExecutorChannelMaxMemorySize(long executorChannelMaxMemorySize) {
		this.executorChannelMaxMemorySize = executorChannelMaxMemorySize;
	}

	public long getExecutorKeepAliveTime() {
		return executorKeepAliveTime;
	}

	public void setExecutorKeepAliveTime(long executorKeepAliveTime) {
		this.executorKeepAliveTime = executorKeepAliveTime;
	}

	public String getRouterClusterTag() {
		return routerClusterTag;
	}

	public void setRouterClusterTag(String routerClusterTag) {
		this.routerClusterTag = routerClusterTag;
	}
}
