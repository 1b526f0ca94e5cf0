/*
 * Supplies the service-specific hooks to the shared contract parser. The ref attribute becomes the
 * bean's targetBeanName property, and the element's id is built from its interface, version and
 * group, so each such combination gets its own ServiceBean definition.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ServiceBean;
import com.baidu.fengchao.stargate.assembly.utils.ParserUtil;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * XML中服务节点的解析Parser
 */
public class ServiceBeanDefinitionParser extends AbstractContractParser {

    public static final String REF = "ref";

    public static final String TARGET_BEAN_NAME = "targetBeanName";

    @Override
    protected void parseAttributesHook(Attr node, BeanDefinitionBuilder builder) {
        String tagName = node.getLocalName();
        // ref: 实现类
        if (REF.equals(tagName)) {
            // The resolved ref value, after any "${key}" lookup, names the implementation bean as
            // targetBeanName.
            builder.addPropertyValue(TARGET_BEAN_NAME, ParserUtil.getValue(node, null));
        }
    }

    @Override
    protected void parseElementHook(Element el) {
        String interfaceStr = ParserUtil.getValue(el.getAttribute("interface"), null);
        String versionStr = ParserUtil.getValue(el.getAttribute("version"), DEFAULT_VERSION);
        // group缺省值为"normal", 而不是为空
        String groupId = ParserUtil.getValue(el.getAttribute("group"), DEFAULT_GROUP);

        // spring的bean id采用：interface + version + group拼接而成；
        String interfaceId = interfaceStr + "." + versionStr + "." + groupId;

        // For interface="com.x.Foo" version="1.0" group="g1" the id is "com.x.Foo.1.0.g1"; an
        // omitted version or group falls back to its default before joining.
        el.setAttribute("id", interfaceId);
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ServiceBean.class;
    }

}
