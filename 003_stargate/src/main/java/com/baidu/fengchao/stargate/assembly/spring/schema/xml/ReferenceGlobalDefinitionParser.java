/*
 * Reads a reference-global element and writes its attributes straight into the
 * ReferenceGlobalConfig singleton while the XML is parsed, not into bean properties. Each
 * non-blank attribute is processed through ParserUtil, matched by name, converted with NumberUtil
 * where the setting is numeric, and stored on the shared instance; unmatched names are dropped.
 * The bean definition gets only a fixed id and Object as its class. The values are therefore in
 * place once definitions are loaded, before any bean is created.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ReferenceGlobalConfig;
import com.baidu.fengchao.stargate.assembly.utils.NumberUtil;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;
import com.baidu.fengchao.stargate.assembly.utils.PortUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ReferenceGlobalDefinitionParser extends AbstractSingleBeanDefinitionParser {

	private static final Logger LOG = LoggerFactory.getLogger(ReferenceGlobalDefinitionParser.class);

	private static final String FILTER = "filter";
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
	private static final String ROUTER_ID_SRC_ACCESS = "rourerIdSrcAccess";
	private static final String ROUTER_ID_SRC_INDEX = "routerIdSrcIndex";
	private static final String EXECUTOR_POOL_SIZE = "executorPoolSize";
	private static final String EXECUTOR_MAX_MEMORY_SIZE = "executorMaxMemorySize";
	private static final String EXECUTOR_CHANNEL_MAX_MEMORY_SIZE = "executorChannelMaxMemorySize";
	private static final String EXECUTOR_KEEP_ALIVE_TIME = "executorKeepAliveTime";
	private static final String STATUS_EXPIRE_TIME = "statusExpireTime";
	private static final String FAILED_CHECK = "failedCheck";

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder bean) {

		NamedNodeMap attrs = element.getAttributes();
		String name;
		String value;
		Attr attr;

		// Shared instance: a second element of this kind overwrites only the attributes it names
		// and leaves earlier values in place.
		ReferenceGlobalConfig global = ReferenceGlobalConfig.getInstance();

		// 读取属性
		for (int i = 0; i < attrs.getLength(); i++) {
			attr = (Attr) attrs.item(i);
			// The raw value is checked before ParserUtil runs; blank attributes are logged under
			// their local name and skipped.
			if (attr.getValue() == null || attr.getValue().trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + attr.getLocalName() + " origValue=" + attr.getValue());
				continue;
			}

			// getName returns the qualified name, so a prefixed attribute keeps its prefix and
			// matches no constant.
			name = attr.getName();
			value = ParserUtil.getValue(attr, null);
			// A value that ParserUtil makes blank is only logged; the matching setting keeps
			// whatever it held.
			if (value == null || value.trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + name + " origValue=" + attr.getValue() + " parseValue=" + value);
			} else {
				// Names must equal the constants exactly and case-sensitively, including
				// rourerIdSrcAccess as spelled.
				if (FILTER.equals(name)) {
					global.setFilter(value);
				} else if (CONNECTION_TIMEOUT.equals(name)) {
					global.setConcurrentTimeout(NumberUtil.getInt(value));
				} else if (CALL_TIMEOUT.equals(name)) {
					global.setCallTimeout(NumberUtil.getLong(value));
				} else if (CONNECTIONS.equals(name)) {
					global.setConnections(NumberUtil.getInt(value));
				} else if (LOAD_BALANCE.equals(name)) {
					global.setLoadBalance(value);
				} else if (CLUSTER.equals(name)) {
					global.setCluster(value);
				} else if (RETRY_TIMES.equals(name)) {
					global.setRetryTimes(NumberUtil.getInt(value));
				} else if (RETRY_PERIOD.equals(name)) {
					global.setRetryPeriod(NumberUtil.getInt(value));
				} else if (DIRECT_URL.equals(name)) {
					global.setDirectURL(value);
				} else if (PORT.equals(name)) {
					global.setPort(NumberUtil.getInt(value));
				} else if (CLUSTER_AVAILABLE_CHECK.equals(name)) {
					global.setClusterAvailableCheck(value);
				} else if (STATUS_EXPIRE_TIME.equals(name)) {
					global.setStatusExpireTime(NumberUtil.getLong(value));
				} else if (FAILED_CHECK.equals(name)) {
					global.setFailedCheck(NumberUtil.getInt(value));
				} else if (EXECUTOR_POOL_SIZE.equals(name)) {
					global.setExecutorPoolSize(NumberUtil.getLong(value));
				} else if (EXECUTOR_MAX_MEMORY_SIZE.equals(name)) {
					global.setExecutorMaxMemorySize(NumberUtil.getLong(value));
				} else if (EXECUTOR_CHANNEL_MAX_MEMORY_SIZE.equals(name)) {
					global.setExecutorChannelMaxMemorySize(NumberUtil.getLong(value));
				} else if (EXECUTOR_KEEP_ALIVE_TIME.equals(name)) {
					global.setExecutorKeepAliveTime(NumberUtil.getLong(value));
				} else if (PORT_RANGE.equals(name) && !attr.getValue().trim().equals("")) {
					// PortUtil yields min and max entries; an empty map leaves both port bounds
					// unchanged instead of clearing them.
					Map<String, Integer> map = PortUtil.parsePortRange(value);
					if (map.size() != 0) {
						global.setPortMax(map.get("max"));
						global.setPortMin(map.get("min"));
					}
				} else if (ROUTER.equals(name)) {
					global.setRouter(value);
				} else if (ROUTER_PRIORITY.equals(name)) {
					global.setRouterPriority(NumberUtil.getInt(value));
				} else if (ROUTER_ID_RULE_LOC.equals(name)) {
					global.setRouterIdRuleLoc(value);
				} else if (ROUTER_ID_RULE_BUILD.equals(name)) {
					global.setRouterIdRuleBuild(value);
				} else if (ROUTER_ID_SRC_ACCESS.equals(name)) {
					global.setRourerIdSrcAccess(value);
				} else if (ROUTER_ID_SRC_INDEX.equals(name)) {
					global.setRouterIdSrcIndex(value);
				}
			}
		}

		// AbstractBeanDefinitionParser takes the bean name from this attribute after doParse, so
		// the definition registers under this fixed id and replaces any id in the XML.
		element.setAttribute("id", "stargate.referenceGlobalConfig.bean.id");
		LOG.debug("完成referenceGlobal解析");
	}

	protected Class<?> getBeanClass(Element element) {
		// Object suffices because the definition carries no properties; the configuration lives in
		// the singleton.
		return Object.class;
	}

}
