/*
 * Elements and their order numbers sit in two lists kept in step by index, so items come out
 * sorted stably as they are inserted.
 */
package com.ralvalor.framework.validation.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 按顺序号升序排列的列表，顺序号相同时保持插入顺序
 */
public class SortList<E> {

    private final List<E> elements;

    private final List<Integer> orders;

    public SortList(int capacity) {
        this.elements = new ArrayList<>(capacity);
        this.orders = new ArrayList<>(capacity);
    }

    /**
     * Inserts behind every element whose order is not greater than the given one.
     */
    public void insert(E element, int order) {
        // Searches back from the end, e.g. orders [1,2,2,3] plus 2 stops at index 3, after both
        // existing 2s.
        int index = orders.size();
        while (index > 0 && orders.get(index - 1) > order) {
            index--;
        }
        orders.add(index, order);
        elements.add(index, element);
    }

    public List<E> getList() {
        // A copy, so callers cannot change the internal list.
        return new ArrayList<>(elements);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
