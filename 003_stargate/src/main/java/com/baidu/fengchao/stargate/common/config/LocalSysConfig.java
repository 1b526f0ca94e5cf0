package com.baidu.fengchao.stargate.common.config;

import com.baidu.fengchao.ether.confparser.IdListConfRetriever;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

/**
 * SysConfig "local": the properties file stargate.properties (or the one the system property
 * stargate.properties.file names) read once from the classpath. A missing file reads as empty. A
 * system property of the same name wins over the file.
 */
public class LocalSysConfig implements SysConfig {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSysConfig.class);

    private final Properties properties = new Properties();

    /** folder name -> id to file name, each folder read once */
    private final Map<String, Map<String, String>> folderMaps = new ConcurrentHashMap<String, Map<String, String>>();

    public LocalSysConfig() {
        String configFile = SystemPropertiesUtils.getSystemProperty("stargate.properties.file", "stargate.properties");
        InputStream in = classLoader().getResourceAsStream(configFile);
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
     * The classpath folder folder_&lt;folderName&gt;: each file lists ids one per line, and each id maps to
     * the name of its file (the last file in name order wins). A missing folder gives an empty map.
     */
    @Override
    public Map<String, String> getFolderMap(String folderName) {
        Map<String, String> map = folderMaps.get(folderName);
        if (map == null) {
            map = readFolderMap("folder_" + folderName);
            folderMaps.put(folderName, map);
        }
        return map;
    }

    private Map<String, String> readFolderMap(String folder) {
        if (classLoader().getResource(folder) == null) {
            LOG.info("No folder " + folder + " on the classpath");
            return Collections.emptyMap();
        }
        try {
            // read through Spring's resolver, so a folder inside a jar works as well as one on disk
            Resource[] files = new PathMatchingResourcePatternResolver(classLoader())
                    .getResources("classpath:" + folder + "/*");
            List<String> names = new ArrayList<String>();
            List<String> data = new ArrayList<String>();
            Arrays.sort(files, Comparator.comparing(Resource::getFilename));
            for (Resource file : files) {
                if (file.isReadable()) {
                    names.add(file.getFilename());
                    try (InputStream in = file.getInputStream()) {
                        data.add(StreamUtils.copyToString(in, StandardCharsets.UTF_8));
                    }
                }
            }
            return new IdListConfRetriever().retrieveFolderMap(folder, names.toArray(new String[0]),
                    data.toArray(new String[0]));
        } catch (Exception e) {
            throw new StarException("Failed to read folder " + folder + ": " + e, e);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : LocalSysConfig.class.getClassLoader();
    }
}
