package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The distinct objects (by identity) seen under one name, held weakly so that the bag does not
 * keep them alive.
 */
public class ObjectBag<T> {

    private final ReferenceCache<T, Boolean> items = new ReferenceCache<>(Integer.MAX_VALUE,
            ReferenceType.WEAK, EnumSet.of(Option.IDENTITY_COMPARISONS));

    /** Adds the object; false when it is in the bag already. */
    public boolean add(T item) {
        return items.putIfAbsent(item, Boolean.TRUE) == null;
    }

    /** The objects still alive. */
    public List<T> getItems() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }
}
