/*
 * Turns the attributes of one XML binding element into typed settings. The constructor walks every
 * attribute, drops blank ones, resolves each value through ParserUtil and hands it by name to the
 * matching setter, converting numbers with NumberUtil and port ranges with PortUtil. The fields
 * are read back through plain getters, through getBindingParams, which exposes only the
 * load-balance value, and through toString, which prints one of two field groups. The binding
 * reports type STAR and the fixed name "netty", and parsing happens only at construction because
 * the inherited parseBinding does nothing.
 */
package com.baidu.fengchao.stargate.assembly.model;

import com.baidu.fengchao.stargate.assembly.utils.NumberUtil;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;
import com.baidu.fengchao.stargate.assembly.utils.PortUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * StarBinding
 *
 */
public class StarBinding extends DefaultBinding {
	/** tag名称 */
	private static final String EXECUTES = "executes";
	private static final String WEIGHT = "weight";
	private static final String FILTER = "filter";
	private static final String EXECUTOR_POOL_SIZE = "executorPoolSize";
	private static final String EXECUTOR_MAX_MEMORY_SIZE = "executorMaxMemorySize";
	private static final String EXECUTOR_CHANNEL_MAX_MEMORY_SIZE = "executorChannelMaxMemorySize";
	private static final String EXECUTOR_KEEP_ALIVE_TIME = "executorKeepAliveTime";

	/**
	 * These constants are matched exactly and case-sensitively against each attribute's name in
	 * the constructor; an attribute that matches none of them is ignored without a warning.
	 */
	private static final String CONNECTION_TIMEOUT = "connectionTimeout";
	private static final String CALL_TIMEOUT = "callTimeout";
	private static final String CONNECTIONS = "connections";
	private static final String LOAD_BALANCE = "loadBalance";
	private static final String CLUSTER = "cluster";
	private static final String RETRY_TIMES = "retryTimes";
	private static final String RETRY_PERIOD = "retryPeriod";
	private static final String DIRECT_URL = "directURL";
	private static final String PORT = "port";
	private static final String PORT_RANGE = "portRange";
	private static final String CLUSTER_AVAILABLE_CHECK = "clusterAvailableCheck";
	private static final String ROUTER = "router";
	private static final String ROUTER_PRIORITY = "routerPriority";
	private static final String ROUTER_ID_RULE_LOC = "routerIdRuleLoc";
	private static final String ROUTER_ID_RULE_BUILD = "routerIdRuleBuild";
	/**
	 * A config attribute must use exactly this spelling, which differs from the routerId prefix
	 * the neighbouring keys share, or it is silently ignored.
	 */
	private static final String ROUTER_ID_SRC_ACCESS = "rourerIdSrcAccess";
	private static final String ROUTER_ID_SRC_INDEX = "routerIdSrcIndex";
	private static final String ROUTER_CLUSTER_TAG = "routerClusterTag";
	private static final String STATUS_EXPIRE_TIME = "statusExpireTime";
	private static final String FAILED_CHECK = "failedCheck";
	
	/** <failedCheck> 接口连续接口失败次数 */
	private int failedCheck;

	/** <statusExpireTime> 条目状态失效时间 */
	private long statusExpireTime;

	/** <executes> 服务器接受的请求最大并发量 */
	private int executes;

	/** <weight> 负载权重 */
	private int weight;
	
	 /**
     * 服务超时时间
     */
    private long executionTimeout;
    
    
    /**
     * Holds the filter attribute text after ParserUtil resolution, with no further parsing.
     */
    private String filter;
    
    /**
     * <executorPoolSize> 服务publish时对应的线程池大小
     */
    private long executorPoolSize;
    
    /**
     * <executorMaxMemorySize> 服务publish时对应的线程池最大可使用内存量
     */
    private long executorMaxMemorySize;
    
    /**
     * <executorChannelMaxMemorySize> 服务中每个channel对应的最大可使用内存量
     */
    private long executorChannelMaxMemorySize;
    
    /**
     * <executorKeepAliveTime> 服务中等待线程存活时间 
     */
    private long executorKeepAliveTime;
	
	/** port信息 */
	private int port = -1;
	/**
	 * Filled only from a portRange attribute that parses to a non-empty map; -1 means no range was
	 * set.
	 */
	private int portMin = -1;
	private int portMax = -1;

	/** <connectionTimeout> 与服务器建立连接时，连接建立超时时间 */
	private int concurrentTimeout;

	/** <callTimeout> 调用超时时间 */
	private long callTimeout;

	/**
	 * <connections> 客户端最大连接数
	 */
	private int connections;

	/** <loadBalance> 负载均衡模式 */
	private String loadBalance;

	/** <cluster> 集群方式 */
	private String cluster;

	/**
	 * <retryTimes> 重试次数，指当前调用失败后，重复执行的次数
	 */
	private int retryTimes;

	/**
	 * <retryPeriod> 重试间隔时间
	 */
	private int retryPeriod;

	/** <router> 路由方式 */
	private String router;

	/** <directURL> 直连地址 */
	private String directURL;

	/** <routerPriority> 路由优先级 */
	private int routerPriority;

	/** <routerClusterTag> 路由集群标签 */
	private String routerClusterTag;

	/**
	 * <routerIdRuleLoc> 标识规则查找位置
	 */
	private String routerIdRuleLoc;

	/**
	 * <routerIdRuleBuild> 标识规则生成方法
	 */
	private String routerIdRuleBuild;

	/**
	 * <rourerIdSrcAccess> 路由标识来源
	 */
	private String rourerIdSrcAccess;

	/**
	 * <routerIdSrcIndex> 路由标识来源索引
	 */
	private String routerIdSrcIndex;
	
	
	/**
	 * Raw text of the clusterAvailableCheck attribute; nothing in this class interprets it.
	 */
	private String clusterAvailableCheck;

	/**
	 * No attribute is required: a field whose attribute is absent, blank or unrecognised keeps its
	 * Java default (0 or null) or, for the three port fields, -1. The inherited id and bindingURI
	 * are not set here and stay null until their setters run. Example: an element with port="8080"
	 * portRange="" weight="5" gives port 8080 and weight 5, logs a warning for the blank
	 * portRange, and leaves portMin and portMax at -1.
	 */
	public StarBinding(Element dom) {
		// 将dom元素中的属性，转换成字段
		NamedNodeMap nodemap = dom.getAttributes();

		// DOM leaves the attribute order unspecified, but each attribute writes only its own
		// fields, so the result does not depend on that order.
		for (int i = 0; i < nodemap.getLength(); i++) {
			Attr node = (Attr) nodemap.item(i);
			// Checks the raw attribute text; a blank value logs a warning and skips the attribute,
			// leaving its field at the default.
			if (node.getValue() == null || node.getValue().trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + node.getLocalName()
						+ " origValue=" + node.getValue());
				continue;
			}

			// getName returns the qualified name, so a namespace-prefixed attribute matches no
			// constant.
			String tag = node.getName();
			// The value after ParserUtil resolution is checked again, because a non-blank raw
			// value can still resolve to null or blank text.
			String value = ParserUtil.getValue(node, null);
			if (value == null || value.trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + tag + " origValue="
						+ node.getValue() + " parseValue=" + value);
				continue;
			}

			// Numeric attributes go through NumberUtil.getInt or getLong, while text attributes
			// such as filter, loadBalance or router are stored as resolved, with no checking.
			if (EXECUTES.equals(tag)) {
				this.setExecutes(NumberUtil.getInt(value));
			} else if (WEIGHT.equals(tag)) {
				this.setWeight(NumberUtil.getInt(value));
			}
			else if (FILTER.equals(tag)) {
				this.setFilter(value);
			}
			else if (EXECUTOR_POOL_SIZE.equals(tag)) {
				this.setExecutorPoolSize(NumberUtil.getLong(value));
			}
			else if (EXECUTOR_MAX_MEMORY_SIZE.equals(tag)) {
				this.setExecutorMaxMemorySize(NumberUtil.getLong(value));
			}
			else if (EXECUTOR_CHANNEL_MAX_MEMORY_SIZE.equals(tag)) {
				this.setExecutorChannelMaxMemorySize(NumberUtil.getLong(value));
			}
			else if (EXECUTOR_KEEP_ALIVE_TIME.equals(tag)) {
				this.setExecutorKeepAliveTime(NumberUtil.getLong(value));
			}
			else if (PORT.equals(tag)) {
				this.setPort(NumberUtil.getInt(value));

			}else if (PORT_RANGE.equals(tag)) {

				// A non-empty result must hold both "max" and "min", since each lookup is unboxed
				// with intValue().
				Map<String, Integer> portRangeMap = PortUtil.parsePortRange(value);

				// An empty map skips to the next attribute with no warning, so portMin and portMax
				// keep -1.
				if (portRangeMap.size() == 0)
					continue;

				this.setPortMax(portRangeMap.get("max").intValue());
				this.setPortMin(portRangeMap.get("min").intValue());

			}else if(ROUTER_CLUSTER_TAG.equals(tag)){
				this.setRouterClusterTag(value);

			}else if (CONNECTION_TIMEOUT.equals(tag)) {
				// The connectionTimeout attribute lands in the concurrentTimeout field and is read
				// back with getConcurrentTimeout.
				this.setConcurrentTimeout(NumberUtil.getInt(value));

			} else if (CALL_TIMEOUT.equals(tag)) {
				this.setCallTimeout(NumberUtil.getLong(value));

			} else if (CONNECTIONS.equals(tag)) {
				this.setConnections(NumberUtil.getInt(value));

			} else if (LOAD_BALANCE.equals(tag)) {
				this.setLoadBalance(value);

			} else if (CLUSTER.equals(tag)) {
				this.setCluster(value);

			} else if (RETRY_TIMES.equals(tag)) {
				this.setRetryTimes(NumberUtil.getInt(value));

			} else if (RETRY_PERIOD.equals(tag)) {
				this.setRetryPeriod(NumberUtil.getInt(value));

			} else if (DIRECT_URL.equals(tag)) {
				this.setDirectURL(value);
			} else if (CLUSTER_AVAILABLE_CHECK.equals(tag)) {
				this.setClusterAvailableCheck(value);
			} else if (STATUS_EXPIRE_TIME.equals(tag)) {
				this.setStatusExpireTime(NumberUtil.getLong(value));
			} else if (FAILED_CHECK.equals(tag)) {
				this.setFailedCheck(NumberUtil.getInt(value));
			} else if (ROUTER.equals(tag)) {
				this.setRouter(value);

			} else if (ROUTER_PRIORITY.equals(tag)) {
				this.setRouterPriority(NumberUtil.getInt(value));

			} else if (ROUTER_ID_RULE_LOC.equals(tag)) {
				this.setRouterIdRuleLoc(value);

			} else if (ROUTER_ID_RULE_BUILD.equals(tag)) {
				this.setRouterIdRuleBuild(value);

			} else if (ROUTER_ID_SRC_ACCESS.equals(tag)) {
				this.setRourerIdSrcAccess(value);

			} else if (ROUTER_ID_SRC_INDEX.equals(tag)) {
				this.setRouterIdSrcIndex(value);

			} 
		}

	}

	/**
	 * Builds a new map on every call, so changes to it never reach the binding. Only loadBalance
	 * is exposed, under the lower-case key "loadbalance"; without a loadBalance attribute the map
	 * is empty.
	 */
	public Map<String, String> getBindingParams() {
		Map<String, String> bindingParams = new HashMap<String, String>();

		if (this.loadBalance != null) {
			bindingParams.put("loadbalance", this.loadBalance);
		}

		return bindingParams;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Binding#getBindingType()
	 */
	public BindingType getBindingType() {
		return BindingType.STAR;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Binding#getBindingName()
	 */
	@Override
	public String getBindingName() {
		// Always "netty": the bindingName field set through setBindingName is ignored here,
		// although DefaultBinding.toString still prints that field.
		return "netty";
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

	public int getConcurrentTimeout() {
		return concurrentTimeout;
	}

	public void setConcurrentTimeout(int concurrentTimeout) {
		this.concurrentTimeout = concurrentTimeout;
	}

	public long getCallTimeout() {
		return callTimeout;
	}

	public void setCallTimeout(long callTimeout) {
		this.callTimeout = callTimeout;
	}

	public int getConnections() {
		return connections;
	}

	public void setConnections(int connections) {
		this.connections = connections;
	}

	public String getLoadBalance() {
		return loadBalance;
	}

	public void setLoadBalance(String loadBalance) {
		this.loadBalance = loadBalance;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public String getRouter() {
		return router;
	}

	public void setRouter(String router) {
		this.router = router;
	}

	public String getDirectURL() {
		return directURL;
	}

	public void setDirectURL(String directURL) {
		this.directURL = directURL;
	}

	public int getRouterPriority() {
		return routerPriority;
	}

	/**
	 * The constructor never sets executionTimeout, so it is 0 unless setExecutionTimeout is
	 * called, and toString picks its field group partly from it.
	 */
	public long getExecutionTimeout() {
		return executionTimeout;
	}

	public void setExecutionTimeout(long executionTimeout) {
		this.executionTimeout = executionTimeout;
	}

	public void setRouterPriority(int routerPriority) {
		this.routerPriority = routerPriority;
	}

	public String getRouterClusterTag() {
		return routerClusterTag;
	}

	public void setRouterClusterTag(String routerClusterTag) {
		this.routerClusterTag = routerClusterTag;
	}

	public String getRouterIdRuleLoc() {
		return routerIdRuleLoc;
	}

	public void setRouterIdRuleLoc(String routerIdRuleLoc) {
		this.routerIdRuleLoc = routerIdRuleLoc;
	}

	public String getRouterIdRuleBuild() {
		return routerIdRuleBuild;
	}

	public void setRouterIdRuleBuild(String routerIdRuleBuild) {
		this.routerIdRuleBuild = routerIdRuleBuild;
	}

	public String getRourerIdSrcAccess() {
		return rourerIdSrcAccess;
	}

	public void setRourerIdSrcAccess(String rourerIdSrcAccess) {
		this.rourerIdSrcAccess = rourerIdSrcAccess;
	}

	public String getRouterIdSrcIndex() {
		return routerIdSrcIndex;
	}

	public void setRouterIdSrcIndex(String routerIdSrcIndex) {
		this.routerIdSrcIndex = routerIdSrcIndex;
	}

	public void setPort(int port){
		this.port=port;
	}
	public void setPortMin(int portMin){
		this.portMin=portMin;
	}

	public void setPortMax(int portMax){
		this.portMax=portMax;
	}


	/**
	 * Returns -1 when the element had no usable port attribute.
	 */
	public int getPort(){
		return this.port;
	}
	public int getPortMin(){
		return this.portMin;
	}
	/**
	 * When set by the constructor, portMin and portMax come from the same portRange parse, so
	 * either both are -1 or both hold that range.
	 */
	public int getPortMax(){
		return this.portMax;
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
    
    public long getStatusExpireTime() {
		return statusExpireTime;
	}

	public void setStatusExpireTime(long statusExpireTime) {
		this.statusExpireTime = statusExpireTime;
	}


	public int getFailedCheck() {
		return failedCheck;
	}

	public void setFailedCheck(int failedCheck) {
		this.failedCheck = failedCheck;
	}

	public int getRetryPeriod() {
        return retryPeriod;
    }

    public void setRetryPeriod(int retryPeriod) {
        this.retryPeriod = retryPeriod;
    }

	/**
	 * Prints the DefaultBinding fields and then one of two groups. Example: with executes="200"
	 * and no setExecutionTimeout call, the else branch prints executionTimeout=0, executes=200 and
	 * weight; with neither set, the connection, routing and port fields print instead. Filter, the
	 * executor settings and the router id rules appear in neither group.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		if (this.executionTimeout == 0 && this.executes == 0) {
			sb.append(", concurrentTimeout=").append(this.concurrentTimeout);
			sb.append(", callTimeout=").append(this.callTimeout);
			sb.append(", connections=").append(this.connections);
			sb.append(", loadBalance=").append(this.loadBalance);
			sb.append(", cluster=").append(this.cluster);
			sb.append(", retryTimes=").append(this.retryTimes);
			sb.append(", retryPeriod=").append(this.retryPeriod);
			sb.append(", router=").append(this.router);
			sb.append(", directURL=").append(this.directURL);
			sb.append(", port=").append(this.port);
			sb.append(", portMin=").append(this.portMin);
			sb.append(", portMax=").append(this.portMax);
		} else {
			sb.append(", executionTimeout=").append(this.executionTimeout);
			sb.append(", executes=").append(this.executes);
			sb.append(", weight=").append(this.weight);
		}
		return sb.toString();
	}

	/**
	 * Null when the attribute was absent or blank.
	 */
	public String getClusterAvailableCheck() {
		return clusterAvailableCheck;
	}

	public void setClusterAvailableCheck(String clusterAvailableCheck) {
		this.clusterAvailableCheck = clusterAvailableCheck;
	}

}
