package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.OverflowPolicy;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A concurrent sorted set that holds at most a given number of elements; an element beyond the
 * bound is not added. The names only label it.
 */
public class BoundedSortedSet<E> extends ConcurrentSkipListSet<E> {

    private final int capacity;

    public BoundedSortedSet(int capacity, OverflowPolicy policy, String name, String description) {
        this.capacity = capacity;
    }

    public boolean add(E e) {
        return size() < capacity && super.add(e);
    }
}
