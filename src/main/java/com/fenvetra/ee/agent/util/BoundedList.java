package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds at most a given number of elements; an element beyond the bound is not
 * added. Its constructors take the capacity, or an initial size and then the capacity, followed
 * by the names that label it. Its changes are synchronized.
 */
public class BoundedList<E> extends ArrayList<E> {

    private final int capacity;

    public BoundedList(int capacity, Object... details) {
        this.capacity = details.length > 0 && details[0] instanceof Integer ? (Integer) details[0] : capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public synchronized boolean add(E e) {
        return size() < capacity && super.add(e);
    }

    /** Adds the elements that fit; true when any was added. */
    public synchronized boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            changed |= add(e);
        }
        return changed;
    }

    public synchronized boolean remove(Object o) {
        return super.remove(o);
    }

    public synchronized void clear() {
        super.clear();
    }
}
