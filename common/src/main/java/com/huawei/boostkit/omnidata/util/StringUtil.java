/*
 * Null-safe check that a string has at least one character.
 */
package com.huawei.boostkit.omnidata.util;

/**
 * StringUtil
 */
public class StringUtil {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
