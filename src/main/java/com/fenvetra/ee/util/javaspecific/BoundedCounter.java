package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent set of the elements seen, bounded in size; an element beyond the bound is not
 * recorded.
 */
public class BoundedCounter<E> {

    public static final int DEFAULT_LIMIT = 1000;

    private final Map<E, Boolean> elements = new ConcurrentHashMap<>();
    private final int limit;

    public BoundedCounter() {
        this(DEFAULT_LIMIT);
    }

    public BoundedCounter(int limit) {
        this.limit = limit;
    }

    /** Records the element; false when it was recorded already or the set is full. */
    public boolean add(E element) {
        if (elements.size() >= limit) {
            return false;
        }
        return elements.putIfAbsent(element, Boolean.TRUE) == null;
    }

    public boolean contains(E element) {
        return elements.containsKey(element);
    }

    public boolean remove(E element) {
        return elements.remove(element) != null;
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }

    public MapIterator<E, Boolean> elementIterator() {
        List<E> list = new ArrayList<>(elements.keySet());
        return new MapIterator<E, Boolean>(elements, list, list);
    }
}
