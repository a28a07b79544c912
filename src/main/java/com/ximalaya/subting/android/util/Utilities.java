/*
 * Null-tolerant string tests; isBlank trims first, so "  " is blank but not empty.
 */
package com.ximalaya.subting.android.util;

public class Utilities {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * null、空串或只有空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
