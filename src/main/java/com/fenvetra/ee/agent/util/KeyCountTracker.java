package com.fenvetra.ee.agent.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts how many times each key is registered; a key is gone once removed as often as added.
 */
public class KeyCountTracker<K> {

    private final Map<K, Integer> counts = new ConcurrentHashMap<>();

    public void add(K key) {
        counts.merge(key, 1, Integer::sum);
    }

    public void remove(K key) {
        counts.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }

    /** The number of distinct keys registered. */
    public int count() {
        return counts.size();
    }
}
