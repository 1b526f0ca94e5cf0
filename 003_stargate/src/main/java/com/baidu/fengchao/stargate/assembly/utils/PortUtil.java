/*
 * Parses a "min-max" port range into a map with the keys "min" and "max". It returns an empty map
 * for any input that is blank, malformed, outside 0–65535 or not strictly increasing.
 */
package com.baidu.fengchao.stargate.assembly.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析的端口工具类
 */
public class PortUtil {

    /**
     * 解析端口字段，格式为min-max；非法时返回空Map
     */
    public static Map<String, Integer> parsePortRange(String portRange) {
        Map<String, Integer> portMap = new HashMap<String, Integer>();
        if (null == portRange || portRange.trim().equals("")) {
            return portMap;
        }
        String[] array = portRange.split("-");
        // "-1060" splits with an empty first part, and "1050-" splits to a single part because
        // split drops trailing empty strings; both are rejected.
        if (null == array || array.length != 2 || array[0].equals("")) {
            return portMap;
        }

        int min = getPort(array[0]);
        int max = getPort(array[1]);
        // Equal bounds such as "1050-1050" are rejected as well.
        if (min < 0 || max < 0 || max <= min) {
            return portMap;
        }

        portMap.put("min", min);
        portMap.put("max", max);

        return portMap;
    }

    private static int getPort(String s) {
        int port = -1;
        if (null == s || "".equals(s)) {
            return port;
        }

        try {
            port = Integer.valueOf(s);
            if (port < 0 || port > 65535) {
                return -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }

        return port;
    }

}
