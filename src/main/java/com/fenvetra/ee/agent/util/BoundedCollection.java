package com.fenvetra.ee.agent.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent set that holds at most a given number of elements; an element beyond the bound is
 * not added. Its constructors take the capacity, or an initial size and then the capacity,
 * followed by the names that label it.
 */
public class BoundedCollection<E> extends AbstractSet<E> {

    private final Set<E> elements = ConcurrentHashMap.newKeySet();
    private final int capacity;

    public BoundedCollection(int capacity, Object... details) {
        this.capacity = details.length > 0 && details[0] instanceof Integer ? (Integer) details[0] : capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean add(E e) {
        return elements.size() < capacity && elements.add(e);
    }

    public boolean remove(Object o) {
        return elements.remove(o);
    }

    public boolean contains(Object o) {
        return elements.contains(o);
    }

    public Iterator<E> iterator() {
        return elements.iterator();
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }
}
