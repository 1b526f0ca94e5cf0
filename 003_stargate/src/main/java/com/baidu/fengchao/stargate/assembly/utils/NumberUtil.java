/*
 * Converts attribute strings to int or long, logging and returning 0 on any NumberFormatException,
 * so a caller cannot tell a literal 0 from bad input.
 */
package com.baidu.fengchao.stargate.assembly.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数字工具类
 */
public class NumberUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NumberUtil.class);

    /**
     * 从字符转为Integer，解析失败时返回0
     */
    public static int getInt(String tagValue) {
        try {
            // Null input, surrounding spaces, or a value beyond the int range such as "3000000000"
            // all throw here and end as 0.
            return Integer.valueOf(tagValue);
        } catch (NumberFormatException e) {
            LOG.error("解析标签属性失败，初始值为[" + tagValue + "]", e);
        }
        return 0;
    }

    /**
     * 从字符转为Long，解析失败时返回0
     */
    public static long getLong(String tagValue) {
        try {
            return Long.valueOf(tagValue);
        } catch (NumberFormatException e) {
            LOG.error("解析标签属性失败，初始值为[" + tagValue + "]", e);
        }
        return 0L;
    }

}
