/*
 * Loads a properties resource from the classpath by its base name and appends .properties itself.
 */
package com.baidu.fengchao.tools.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath下的properties文件
 */
public class PropertiesUtils {

    private PropertiesUtils() {
    }

    /**
     * Loads NAME.properties through the thread's context class loader (or this class's loader).
     */
    public static Properties read(String name) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // When the thread has no context loader, this class's own loader is used instead.
        if (loader == null) {
            loader = PropertiesUtils.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(name + ".properties");
        // A missing resource is reported as FileNotFoundException, never as an empty Properties.
        if (in == null) {
            throw new FileNotFoundException(name + ".properties not found in classpath");
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } finally {
            // The stream is closed even when load fails on malformed input.
            in.close();
        }
    }
}
