package com.fenvetra.ee.util.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map of the exit-call registry, which can start from a resolution's entries.
 */
public class ConcurrentKeyedMap<K, V> extends ConcurrentHashMap<K, V> {

    public ConcurrentKeyedMap() {
    }

    public ConcurrentKeyedMap(Map<? extends K, ? extends V> entries) {
        super(entries);
    }
}
