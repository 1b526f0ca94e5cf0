/*
 * Turns a monitor element into a MonitorBean definition whose only property is available, taken
 * from the attribute of that name after ParserUtil processes it; other attributes are ignored.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.spring.schema.bean.MonitorBean;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class MonitorDefinitionParser extends AbstractSingleBeanDefinitionParser {

	private static final Logger LOG = LoggerFactory.getLogger(MonitorDefinitionParser.class);

	private static final String AVAILABLE = "available";

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder bean) {
		NamedNodeMap attrs = element.getAttributes();
		String name;
		String value;
		Attr attr;

		// 读取属性
		for (int i = 0; i < attrs.getLength(); i++) {
			attr = (Attr) attrs.item(i);
			// Both a blank raw value and a blank processed value are logged and skipped, so
			// neither sets the available property.
			if (attr.getValue() == null || attr.getValue().trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + attr.getLocalName() + " origValue=" + attr.getValue());
				continue;
			}

			name = attr.getLocalName();
			value = ParserUtil.getValue(attr, null);
			if (value == null || value.trim().equals("")) {
				LOG.warn("tag value illegal: tag=" + name + " origValue=" + attr.getValue() + " parseValue=" + value);
			} else {
				if (AVAILABLE.equals(name)) {
					bean.addPropertyValue("available", value);
				}
			}
		}

		// Spring's AbstractBeanDefinitionParser reads the element's id after doParse, so this
		// fixed id, which replaces any id written in the XML, becomes the registered bean name.
		element.setAttribute("id", "stargate.monitor.bean.id");
	}

	protected Class<?> getBeanClass(Element element) {
		return MonitorBean.class;
	}

}
