/*
 * Tests a string for null or zero length; a whitespace-only string counts as not empty.
 */
package com.gallevik.emc.sdk.utils;

/**
 * <p>字符串工具</p>
 */
public class StringUtils {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
