package com.iflytek.cloud.im.core.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Doubles every ' so the text can sit inside a quoted SQL literal; null gives "".
     */
    public static String escapeStringForSql(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
