/*
 * Null-safe checks; isNullOrBlank also treats text that trims to nothing, such as "  ", as empty.
 */
package com.example.app.utils;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNullOrBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
