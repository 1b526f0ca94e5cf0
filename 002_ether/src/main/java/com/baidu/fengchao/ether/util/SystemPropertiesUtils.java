package com.baidu.fengchao.ether.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${name} placeholders with system properties.
 */
public class SystemPropertiesUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Each ${name} is replaced by System.getProperty(name); a placeholder without such a property
     * stays as it is. For example "${user.home}/cache" gives "/home/x/cache".
     */
    public static String replaceProperty(String value) {
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String prop = System.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(prop != null ? prop : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
