/*
 * Parses a reference element into a ReferenceBean definition with the shared contract parsing;
 * both hooks are empty, so attributes outside the base set and the element itself add nothing
 * further.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ReferenceBean;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ReferenceBeanDefinitionParser extends AbstractContractParser implements BeanDefinitionParser {

	@Override
	protected void parseAttributesHook(Attr attr, BeanDefinitionBuilder builder) {
	}

	protected void parseElementHook(Element element) {
	}

	@Override
	protected Class<?> getBeanClass(Element element) {
		return ReferenceBean.class;
	}
}
