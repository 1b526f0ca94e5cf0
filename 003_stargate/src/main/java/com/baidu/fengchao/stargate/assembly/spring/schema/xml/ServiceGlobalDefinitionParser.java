/*
 * Handles the <serviceGlobal> element by writing its settings to two places. Service-wide limits,
 * the filter list, executor sizing and the router cluster tag go into the singleton
 * ServiceGlobalConfig, while the direct port and the port range go into the local cache. An
 * attribute is used only if its raw value and its resolved value are both non-blank; otherwise a
 * warning is logged and the attribute is skipped. Numbers go through NumberUtil, so a malformed
 * number is stored as 0 instead of failing the parse. The element itself defines an
 * EndPointStarterBean under a fixed id.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.AssemblyConstants;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.EndPointStarterBean;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ServiceGlobalConfig;
import com.baidu.fengchao.stargate.assembly.utils.NumberUtil;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;
import com.baidu.fengchao.stargate.assembly.utils.PortUtil;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * XML中服务全局配置节点的解析Parser 节点: <serviceGlobal
 * executes="20" weight="30" filter="filterA,filterB"
 * executorPoolSize=40960001 executorMaxMemorySize=40960002
 * executorChannelMaxMemorySize=40960003 executorKeepAliveTime=30 port=1050
 * portRange="1050-1060" />
 */
public class ServiceGlobalDefinitionParser extends AbstractSingleBeanDefinitionParser {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceGlobalDefinitionParser.class);

    private static final String EXECUTES = "executes";
    private static final String WEIGHT = "weight";
    private static final String FILTER = "filter";

    private static final String EXECUTOR_POOL_SIZE = "executorPoolSize";
    private static final String EXECUTOR_MAX_MEMORY_SIZE = "executorMaxMemorySize";
    private static final String EXECUTOR_CHANNEL_MAX_MEMORY_SIZE = "executorChannelMaxMemorySize";
    private static final String EXECUTOR_KEEP_ALIVE_TIME = "executorKeepAliveTime";

    private static final String PORT = "port";
    private static final String PORT_RANGE = "portRange";
    private static final String ROUTER_CLUSTER_TAG = "routerClusterTag";

    /**
     * 将服务全局配置写入ServiceGlobalConfig，端口配置写入本地缓存
     */
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {

        NamedNodeMap attributes = element.getAttributes();
        // Settings go into the shared singleton, so a field that this element does not set keeps
        // whatever value it already held.
        final ServiceGlobalConfig serviceGlobalConfig = ServiceGlobalConfig.getInstance();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (null == attr.getValue() || attr.getValue().trim().equals("")) {
                LOG.warn("tag value illegal: tag=" + attr.getLocalName() + " origValue=" + attr.getValue());
                continue;
            }
            // Matching uses getName, the qualified name including any prefix, so attribute names
            // must be written without a prefix to be recognized.
            String tagName = attr.getName();
            String tagValue = ParserUtil.getValue(attr, null);
            if (null == tagValue || tagValue.trim().equals("")) {
                LOG.warn("tag value illegal: tag=" + tagName + " origValue=" + attr.getValue() + " parseValue="
                                + tagValue);
                continue;
            }

            // executes and weight are parsed as int, while the executor sizes and the keep-alive
            // time are parsed as long; executes="abc" logs an error and stores 0.
            if (EXECUTES.equals(tagName)) {
                // 解析为int类型
                serviceGlobalConfig.setExecutes(NumberUtil.getInt(tagValue));
            } else if (WEIGHT.equals(tagName)) {
                serviceGlobalConfig.setWeight(NumberUtil.getInt(tagValue));
            } else if (FILTER.equals(tagName)) {
                // The filter list is stored as the whole string, for example "filterA,filterB",
                // without being split.
                serviceGlobalConfig.setFilter(tagValue);
            } else if (EXECUTOR_POOL_SIZE.equals(tagName)) {
                serviceGlobalConfig.setExecutorPoolSize(NumberUtil.getLong(tagValue));
            } else if (EXECUTOR_MAX_MEMORY_SIZE.equals(tagName)) {
                serviceGlobalConfig.setExecutorMaxMemorySize(NumberUtil.getLong(tagValue));
            } else if (EXECUTOR_CHANNEL_MAX_MEMORY_SIZE.equals(tagName)) {
                serviceGlobalConfig.setExecutorChannelMaxMemorySize(NumberUtil.getLong(tagValue));
            } else if (EXECUTOR_KEEP_ALIVE_TIME.equals(tagName)) {
                serviceGlobalConfig.setExecutorKeepAliveTime(NumberUtil.getLong(tagValue));
            } else if (PORT.equals(tagName)) {
                // The direct port is cached as written, with no number or range check here.
                LocalCacheUtils.set(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT, tagValue);
            } else if (PORT_RANGE.equals(tagName)) {
                // 格式: min-max
                final Map<String, Integer> portRangeMap = PortUtil.parsePortRange(tagValue);
                // An invalid range such as "1060-1050" yields an empty map, so neither bound is
                // written; "1050-1060" caches "1050" as min and "1060" as max.
                if (portRangeMap.size() != 0) {
                    LocalCacheUtils.set(AssemblyConstants.KEY_PROTOCOL_PORT_MIN, String.valueOf(portRangeMap.get("min")));
                    LocalCacheUtils.set(AssemblyConstants.KEY_PROTOCOL_PORT_MAX, String.valueOf(portRangeMap.get("max")));
                }
            } else if (ROUTER_CLUSTER_TAG.equals(tagName)) {
                serviceGlobalConfig.setRouterClusterTag(tagValue);
            }

        }

        // Spring reads the id after doParse, so the EndPointStarterBean is always registered under
        // this fixed id.
        element.setAttribute("id", "stargate.serviceGlobalConfig.bean.id");
        // The guard avoids building the long message, which reads back three cache entries, when
        // debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("完成ServiceGlobal解析,内容：" + serviceGlobalConfig.toString() + " 端口：port="
                            + LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT)
                            + " portRangeMin=" + LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MIN) + " portRangeMax="
                            + LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MAX));
        }
    }

    /**
     * 返回 EndPointStarterBean.class类型
     */
    @Override
    protected Class<?> getBeanClass(Element element) {
        // No properties are added to the builder, so the parsed settings are held only in the
        // singleton and the cache.
        return EndPointStarterBean.class;
    }

}
