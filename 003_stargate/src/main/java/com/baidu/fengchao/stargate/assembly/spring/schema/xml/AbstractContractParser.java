/*
 * Base Spring XML parser for contract elements: doParse first copies the element's attributes onto
 * the bean definition, then attaches a StarBinding built from a binding.star child. The abstract,
 * parent and lazy-init attributes shape the definition itself. The contract attributes become the
 * interfaceName, group, version and asyncInterface properties, and every other attribute goes to
 * the subclass's parseAttributesHook. parseElementHook runs once after all attributes are handled.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.model.StarBinding;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public abstract class AbstractContractParser extends AbstractSingleBeanDefinitionParser {
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractContractParser.class);
	/**
	 * Passed to ParserUtil as the second argument for the version and group attributes.
	 */
	public static final String DEFAULT_VERSION = "1.0.0";
	public static final String DEFAULT_GROUP = "normal";

	protected static final String INTERFACE = "interface";
	protected static final String VERSION = "version";
	protected static final String GROUP = "group";
	protected static final String BINDING = "binding";
	protected static final String BINDING_STAR = "binding.star";
	protected static final String PROPERTY_KEY_INTERFACE_NAME = "interfaceName";
	protected static final String PROPERTY_KEY_BINDING = "binding";
	protected static final String ASYNC_INTERFACE = "asyncInterface";

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		parseAttributes(element, parserContext, builder);
		parseBindings(element, parserContext, builder);
	}

	private void parseAttributes(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Blank attributes are skipped before any branch, so an empty group or version
			// attribute adds no property at all.
			if (attr.getValue() == null || attr.getValue().trim().equals("")) {
				continue;
			}
			String name = attr.getLocalName();
			if ("abstract".equals(name)) {
				builder.setAbstract(Boolean.parseBoolean(attr.getValue()));
			} else if ("parent".equals(name)) {
				builder.setParentName(attr.getValue());
			} else if ("lazy-init".equals(name)) {
				builder.setLazyInit(Boolean.parseBoolean(attr.getValue()));
			} else if (INTERFACE.equals(name)) {
				// Stored as interfaceName, the property ServiceBean later loads the interface
				// class from.
				builder.addPropertyValue(PROPERTY_KEY_INTERFACE_NAME, ParserUtil.getValue(attr, null));
			} else if (GROUP.equals(name)) {
				builder.addPropertyValue(GROUP, ParserUtil.getValue(attr, DEFAULT_GROUP));
			} else if (VERSION.equals(name)) {
				builder.addPropertyValue(VERSION, ParserUtil.getValue(attr, DEFAULT_VERSION));
			} else if (ASYNC_INTERFACE.equals(name)) {
				builder.addPropertyValue(ASYNC_INTERFACE, ParserUtil.getValue(attr, null));
			} else {
				parseAttributesHook(attr, builder);
			}
		}
		parseElementHook(element);
	}

	private void parseBindings(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		// Children are selected through ParserUtil by the binding name, then kept only when the
		// local name is exactly binding.star; any other binding child adds nothing.
		List<Element> bindingElements = ParserUtil.getChildElementsByTagNameMatch(element, BINDING);
		for (Element bindingElement : bindingElements) {
			if (BINDING_STAR.equals(bindingElement.getLocalName())) {
				// The StarBinding is built from the DOM element at parse time and stored as a
				// ready object, which ServiceBean later casts back to StarBinding.
				builder.addPropertyValue(PROPERTY_KEY_BINDING, new StarBinding(bindingElement));
			}
		}
	}

	protected abstract void parseAttributesHook(Attr attr, BeanDefinitionBuilder builder);

	protected abstract void parseElementHook(Element element);

}
