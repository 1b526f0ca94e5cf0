package com.baidu.fengchao.stargate.common.utils;

/**
 * Array helpers.
 */
public class Arrays {

    /**
     * A copy of the first newLength elements, padded with nulls when newLength is longer.
     */
    public static <T> T[] copyOf(T[] original, int newLength) {
        return java.util.Arrays.copyOf(original, newLength);
    }
}
