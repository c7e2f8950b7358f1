package com.obrolio.utils;

import java.util.Map;

/**
 * Reads view tags: the HashMap of XML attributes the layout parser stores on each view.
 */
public class ArrayUtils {

    public static boolean hasKey(String key, Object tag) {
        // A null or non-Map tag gives false.
        return tag instanceof Map && ((Map<?, ?>) tag).containsKey(key);
    }

    /**
     * The attribute value, or null when the tag is no attribute map or lacks the key.
     */
    public static String getValue(String key, Object tag) {
        if (!(tag instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) tag).get(key);
        // A key mapped to null reads the same as a missing key; hasKey tells them apart. Other
        // values are read through toString().
        return value == null ? null : value.toString();
    }
}
