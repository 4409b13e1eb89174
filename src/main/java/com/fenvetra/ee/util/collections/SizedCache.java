package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.LruMap;

/**
 * A map of at most a given number of entries that evicts the least recently used one.
 */
public class SizedCache<K, V> extends LruMap<K, V> {

    public SizedCache(int size) {
        super(size, "", "");
    }
}
