/*
 * Guards method arguments: each check throws IllegalArgumentException with the given message, or a
 * default message for notNull without one, when the argument is null or, for hasText, holds no
 * non-whitespace character.
 */
package com.baidu.fengchao.stargate.common.utils;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Assert {

    public static void notNull(Object object) {
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String text, String message) {
        if (!StringUtils.hasText(text)) {
            throw new IllegalArgumentException(message);
        }
    }
}
