package com.baidu.fengchao.stargate.common.config;

import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SysConfig "local": the properties file stargate.properties (or the one the system property
 * stargate.properties.file names) read once from the classpath. A missing file reads as empty.
 */
public class LocalSysConfig implements SysConfig {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSysConfig.class);

    private final Properties properties = new Properties();

    public LocalSysConfig() {
        String configFile = SystemPropertiesUtils.getSystemProperty("stargate.properties.file", "stargate.properties");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = LocalSysConfig.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(configFile);
        if (in == null) {
            LOG.info("No " + configFile + " on the classpath, local config is empty");
            return;
        }
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LOG.warn("Failed to read " + configFile, e);
        }
    }

    @Override
    public String getString(String name) {
        // a system property of the same name wins over the file
        return name == null ? null : System.getProperty(name, properties.getProperty(name));
    }

    @Override
    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value == null ? defaultValue : value;
    }

    @Override
    public int getInt(String name, int defaultValue) {
        try {
            return getInt(name);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @throws NumberFormatException when the key is missing or not a number
     */
    @Override
    public int getInt(String name) {
        return Integer.parseInt(String.valueOf(getString(name)).trim());
    }

    @Override
    public long getLong(String name, long defaultValue) {
        try {
            return getLong(name);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @throws NumberFormatException when the key is missing or not a number
     */
    @Override
    public long getLong(String name) {
        return Long.parseLong(String.valueOf(getString(name)).trim());
    }

    /**
     * Only "true" and "false" are read; any other value, or none, gives defaultValue.
     */
    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name);
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    /**
     * The keys "folderName.x" as a map of x to their values, e.g. "rule.1001=tagA" gives
     * {1001=tagA} for folder "rule".
     */
    @Override
    public Map<String, String> getFolderMap(String folderName) {
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtils.hasText(folderName)) {
            return map;
        }
        String prefix = folderName + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                map.put(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        return map;
    }
}
