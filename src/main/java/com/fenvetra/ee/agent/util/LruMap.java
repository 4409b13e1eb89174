package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries, in access order: at the bound, the least
 * recently used entry is evicted (or, with {@link BoundedPolicy#REJECTION}, the new one refused).
 * The name and description only label it. It is not thread-safe.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;
    private final BoundedPolicy policy;
    private final String name;

    public LruMap(int capacity, BoundedPolicy policy, String name, String description) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.policy = policy;
        this.name = name + " " + description;
    }

    public LruMap(int capacity, String name, String description) {
        this(capacity, BoundedPolicy.EVICTION, name, description);
    }

    public int getCapacity() {
        return capacity;
    }

    public V put(K key, V value) {
        if (policy == BoundedPolicy.REJECTION && size() >= capacity && !containsKey(key)) {
            return null;
        }
        return super.put(key, value);
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }

    public String toString() {
        return name + " (" + size() + "/" + capacity + ")";
    }
}
