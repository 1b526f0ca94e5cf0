package com.baidu.fengchao.stargate.common.config;

import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SysConfig "local": the properties file stargate.properties (or the one the system property
 * stargate.properties.file names) read once from the classpath. A missing file reads as empty.
 */
public class LocalSysConfig implements SysConfig {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSysConfig.class);

    private final Properties properties = new Properties();

    /** folder name -> id -> file name, see getFolderMap */
    private final ConcurrentMap<String, Map<String, String>> folders = new ConcurrentHashMap<String, Map<String, String>>();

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
        return name == null ? null : properties.getProperty(name);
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
     * The classpath folder "folder_" + folderName: every line of each of its files is an id,
     * mapped to the name of the file, e.g. a file tagA holding the line 1001 gives {1001=tagA}.
     * Read once per folder; a missing folder reads as empty.
     */
    @Override
    public Map<String, String> getFolderMap(String folderName) {
        Map<String, String> map = folders.get(String.valueOf(folderName));
        if (map != null) {
            return map;
        }
        map = new HashMap<String, String>();
        URL url = StringUtils.hasText(folderName) ? LocalSysConfig.class.getClassLoader().getResource("folder_"
                + folderName) : null;
        try {
            File[] files = url == null || !"file".equals(url.getProtocol()) ? new File[0]
                    : new File(url.toURI()).listFiles();
            for (File file : files) {
                for (String line : Files.readAllLines(file.toPath(), Charset.forName("UTF-8"))) {
                    if (StringUtils.hasText(line)) {
                        map.put(line.trim(), file.getName());
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed to read folder_" + folderName, e);
        }
        folders.putIfAbsent(String.valueOf(folderName), map);
        return map;
    }
}
