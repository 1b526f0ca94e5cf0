package com.baidu.fengchao.stargate.common.utils;

import com.baidu.fengchao.stargate.common.config.SysConfig;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration helpers.
 */
public class ConfigUtils {

    /**
     * System property naming the SysConfig extension that resolves ${key} values.
     */
    public static final String SYS_CONFIG_KEY = "stargate.sysconfig";

    /**
     * The SysConfig extension named by the system property "stargate.sysconfig", "local" when it is
     * unset.
     */
    public static SysConfig getSysConfig() {
        String name = SystemPropertiesUtils.getSystemProperty(SYS_CONFIG_KEY, "local");
        return ExtensionLocator.getInstance(SysConfig.class).getExtension(name.trim());
    }

    /**
     * Merges two comma separated lists of extension names of the given type: the defaults first,
     * then the configured names, each name once, blanks dropped. For example ("b,a", "a,c") gives
     * [a, c, b].
     */
    public static List<String> mergeValues(Class<?> type, String config, String defaults) {
        List<String> names = new ArrayList<String>();
        addNames(names, defaults);
        addNames(names, config);
        return names;
    }

    private static void addNames(List<String> names, String values) {
        if (values == null) {
            return;
        }
        for (String name : values.split(",")) {
            name = name.trim();
            if (name.length() > 0 && !names.contains(name)) {
                names.add(name);
            }
        }
    }
}
