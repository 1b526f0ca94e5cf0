/*
 * Handles the <registry> element by copying each recognized attribute into the process-wide local
 * cache under a registry key, where RegistryUtil.getAddress later reads them back to build the
 * registry URI. Spring calls doParse for each element. The bean it defines has type Object and
 * gets no properties, so the cache is the parser's only real output. Blank raw values, and values
 * that resolve to nothing, are logged and skipped, and attribute names outside the known set are
 * ignored.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.AssemblyConstants;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * XML中注册中心节点的解析Parser 注册中心节点: <registry address="..." path="..." backup="false"
 * connectionTimeout="20000" sessionTimeout="10000" username="..."
 * password="..." />
 */
public class RegistryDefinitionParser extends AbstractSingleBeanDefinitionParser {

    private static final Logger LOG = LoggerFactory.getLogger(RegistryDefinitionParser.class);

    private static final String ADDRESS = "address";

    private static final String PATH = "path";

    private static final String BACKUP = "backup";

    private static final String CONNECTION_TIMEOUT = "connectionTimeout";

    private static final String SESSION_TIMEOUT = "sessionTimeout";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    /**
     * 将注册中心节点的属性写入本地缓存
     */
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {

        NamedNodeMap attributes = element.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // A raw value that is blank is rejected before any placeholder lookup, so an empty
            // attribute never reaches the cache.
            if (null == attr.getValue() || attr.getValue().trim().equals("")) {
                LOG.warn("tag value illegal: tag=" + attr.getLocalName() + " origValue=" + attr.getValue());
                continue;
            }
            String tagName = attr.getLocalName();
            // A "${key}" value is resolved from system config with null as the fallback, so an
            // unresolved placeholder can come back null or blank and is then skipped below; a
            // literal value passes through unchanged.
            String tagValue = ParserUtil.getValue(attr, null);
            if (null == tagValue || tagValue.trim().equals("")) {
                LOG.warn("tag value illegal: tag=" + tagName + " origValue=" + attr.getValue() + " parseValue="
                                + tagValue);
                continue;
            }
            // Matching uses the local name, so an attribute with a namespace prefix still matches;
            // other names, including id, fall through this chain with no effect.
            if (ADDRESS.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_ADDRESS, tagValue);
            } else if (PATH.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_PATH, tagValue);
            } else if (BACKUP.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_BACKUP, tagValue);
            } else if (CONNECTION_TIMEOUT.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_CONNECTION_TIMEOUT, tagValue);
            } else if (SESSION_TIMEOUT.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_SESSION_TIMEOUT, tagValue);
            } else if (USERNAME.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_USERNAME, tagValue);
            } else if (PASSWORD.equals(tagName)) {
                LocalCacheUtils.set(AssemblyConstants.KEY_REGISTRY_PASSWORD, tagValue);
            }
        }

        // Spring resolves the bean id from this attribute after doParse returns, so every
        // <registry> element is registered under this one fixed id.
        element.setAttribute("id", "stargate.registry.bean.id");

    }

    /**
     * 返回 Object.class类型
     */
    @Override
    protected Class<?> getBeanClass(Element element) {
        // Object is enough because the element's settings live in the cache, not in bean
        // properties.
        return Object.class;
    }

}
