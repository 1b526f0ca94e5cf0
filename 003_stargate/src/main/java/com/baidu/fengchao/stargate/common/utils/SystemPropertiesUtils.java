package com.baidu.fengchao.stargate.common.utils;

/**
 * Reads JVM system properties.
 */
public class SystemPropertiesUtils {

    /**
     * @return the property, or defaultValue when it is unset or blank
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.hasText(value) ? value : defaultValue;
    }

    /**
     * The JVM's temporary directory (java.io.tmpdir).
     */
    public static String getTmpDir() {
        return System.getProperty("java.io.tmpdir");
    }
}
