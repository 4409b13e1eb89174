package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedPolicy;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe cache over a backing map, holding at most a given number of entries: at the
 * bound, a new entry evicts the backing map's first entry (its least recently used, for an
 * access-ordered map) or, with {@link BoundedPolicy#REJECTION}, is refused.
 */
public class ConcurrentCache<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> backing;
    private final int capacity;
    private final BoundedPolicy policy;
    private final String name;

    public ConcurrentCache(Map<K, V> backing, int capacity, BoundedPolicy policy, String name, String description) {
        this.backing = backing;
        this.capacity = capacity;
        this.policy = policy;
        this.name = name + " " + description;
    }

    public synchronized V get(Object key) {
        return backing.get(key);
    }

    public synchronized boolean containsKey(Object key) {
        return backing.containsKey(key);
    }

    public synchronized V put(K key, V value) {
        if (backing.size() >= capacity && !backing.containsKey(key)) {
            if (policy == BoundedPolicy.REJECTION) {
                return null;
            }
            Iterator<K> eldest = backing.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
        return backing.put(key, value);
    }

    public synchronized V remove(Object key) {
        return backing.remove(key);
    }

    public synchronized void clear() {
        backing.clear();
    }

    public synchronized int size() {
        return backing.size();
    }

    /** A snapshot of the entries. */
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        return new LinkedHashMap<>(backing).entrySet();
    }

    public String toString() {
        return name + " (" + size() + "/" + capacity + ")";
    }
}
