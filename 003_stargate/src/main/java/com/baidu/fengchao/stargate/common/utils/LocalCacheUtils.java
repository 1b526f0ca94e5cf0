package com.baidu.fengchao.stargate.common.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide string values, e.g. the registry address read from the XML configuration.
 */
public class LocalCacheUtils {

    private static final ConcurrentMap<String, String> CACHE = new ConcurrentHashMap<String, String>();

    /**
     * @return the value, or null when none is set
     */
    public static String get(String key) {
        return CACHE.get(key);
    }

    /**
     * A null value removes the key.
     */
    public static void set(String key, String value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
