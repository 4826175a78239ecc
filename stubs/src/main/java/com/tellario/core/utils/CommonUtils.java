package com.tellario.core.utils;

/**
 * Stand-in for the platform's CommonUtils: only the string concatenation that this module calls.
 */
public class CommonUtils {

    public static String strcat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
