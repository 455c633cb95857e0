/*
 * Treats collections and arrays alike through a common iterator, for emptiness checks and for
 * picking a representative element; any other object, a map or null included, is not treated as a
 * container.
 */
package com.ralvalor.framework.validation.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObjectUtils {

    /**
     * 集合或数组的迭代器，其他对象返回null
     */
    public static Iterator<?> toIter(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).iterator();
        }
        if (obj != null && obj.getClass().isArray()) {
            // Copies the array into a list; Array.get boxes primitives, so int[] {1, 2} iterates
            // Integer 1 and 2.
            List<Object> elements = new ArrayList<>();
            for (int i = 0; i < Array.getLength(obj); i++) {
                elements.add(Array.get(obj, i));
            }
            return elements.iterator();
        }
        return null;
    }

    /**
     * 是否为空集合或空数组
     */
    public static boolean isEmptyCollectionOrArray(Object obj) {
        Iterator<?> iterator = toIter(obj);
        // null and objects that are not containers give false, not true.
        return iterator != null && !iterator.hasNext();
    }

    /**
     * 集合或数组的第一个不为null的元素（没有时返回null），其他对象返回其本身
     */
    public static Object getElement(Object obj) {
        Iterator<?> iterator = toIter(obj);
        if (iterator == null) {
            return obj;
        }
        // Null elements are skipped: [null, "a"] gives "a", and [null] gives null.
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Needs a non-null result from getElement; null input or a container of only nulls makes
     * getClass throw NullPointerException.
     */
    public static Class<?> getElementClass(Object obj) {
        return getElement(obj).getClass();
    }
}
