/*
 * Shared helpers for the XML parsers. They select child elements by tag-name prefix and resolve
 * attribute values. A value starting with "${" is looked up in the system config by the key
 * between "${" and "}", and any other value is returned as written.
 */
package com.baidu.fengchao.stargate.assembly.utils;

import com.baidu.fengchao.stargate.common.utils.ConfigUtils;
import com.baidu.fengchao.stargate.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析器工具类，供各个解析器使用
 */
public class ParserUtil {

    private static final String L = "${";

    private static final String R = "}";

    /**
     * 获取标签名以指定前缀开头的子元素
     */
    public static List<Element> getChildElementsByTagNameMatch(Element parent, String tagNameLike) {
        // Only direct children are scanned. Text, comment and other non-element nodes are skipped,
        // and the result keeps document order and is empty, not null, when nothing matches.
        NodeList nl = parent.getChildNodes();
        List<Element> childEles = new ArrayList<Element>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            if (nodeNameMatch(node, tagNameLike)) {
                childEles.add((Element) node);
            }
        }
        return childEles;
    }

    /**
     * 依据前缀查找匹配的标签
     */
    private static boolean nodeNameMatch(Node node, String tagNameLike) {
        // Either the qualified name or the local name may match, so the prefix "method" accepts
        // both <method> and <x:method>.
        return node.getNodeName().startsWith(tagNameLike) || node.getLocalName().startsWith(tagNameLike);
    }

    /**
     * 获取标签的值
     */
    public static String getValue(Attr attribute, String defaultVal) {
        if (null == attribute) {
            return defaultVal;
        }

        // 标签默认值格式： tagName="${config.key}"
        if (attribute.getValue().startsWith(L)) {
            // For the value "${a.b}" the lookup key is "a.b", and the caller's default is passed
            // as the fallback.
            return ConfigUtils.getSysConfig()
                            .getString(StringUtils.substringBetween(attribute.getValue(), L, R), defaultVal);
        } else if (null == attribute.getValue()) {
            return defaultVal;
        }

        // Only a leading "${" triggers a lookup, so a value such as "p${x}" is returned literally.
        return attribute.getValue();
    }

    /**
     * 获取标签的值
     */
    public static String getValue(String tagValue, String defaultVal) {
        // Element.getAttribute gives "" for a missing attribute, so a blank value counts as missing.
        if (!StringUtils.hasText(tagValue)) {
            return defaultVal;
        }

        // 标签默认值格式： tagName="${config.key}"
        if (tagValue.startsWith(L)) {
            // Same lookup for a raw string. A value not starting with "${" is returned unchanged.
            return ConfigUtils.getSysConfig().getString(StringUtils.substringBetween(tagValue, L, R), defaultVal);
        } else {
            return tagValue;
        }
    }
}
