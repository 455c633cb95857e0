/*
 * Null-safe emptiness checks for strings, collections and maps, where null and zero size both
 * count as empty.
 */
package com.ralvalor.framework.pro.central.util;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具类
 */
public class EmptyUtil {

    /**
     * null or "" is empty; blanks are not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Negation of isEmpty(String), so a string of only spaces returns true.
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
