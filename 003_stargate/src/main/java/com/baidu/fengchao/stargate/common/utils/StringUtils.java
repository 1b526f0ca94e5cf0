package com.baidu.fengchao.stargate.common.utils;

import com.baidu.fengchao.ether.util.MyStringUtils;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    /**
     * @return true when the string holds a non-whitespace character
     */
    public static boolean hasText(String str) {
        return MyStringUtils.hasText(str);
    }

    /**
     * @return true for an optional minus sign followed by decimal digits only
     */
    public static boolean isInteger(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        int start = str.charAt(0) == '-' ? 1 : 0;
        if (start == str.length()) {
            return false;
        }
        for (int i = start; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text between the first open and the next close after it, e.g. "a" for ("${a}", "${", "}").
     *
     * @return null when either is missing
     */
    public static String substringBetween(String str, String open, String close) {
        if (str == null || open == null || close == null) {
            return null;
        }
        int start = str.indexOf(open);
        if (start < 0) {
            return null;
        }
        int end = str.indexOf(close, start + open.length());
        if (end < 0) {
            return null;
        }
        return str.substring(start + open.length(), end);
    }
}
