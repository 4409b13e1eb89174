package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A view of a bounded map that checks each put: a key that the full map refuses is kept anyway
 * when it is one of the reserved keys, and otherwise dropped with a warning (once) that names
 * the map.
 */
public class ValidatingMap<K, V> extends AbstractMap<K, V> {

    private static final Logger LOG = Logger.getLogger(ValidatingMap.class);

    private final Map<K, V> delegate;
    private final Set<Object> reserved;
    private final Map<K, V> overflow = new ConcurrentHashMap<K, V>();
    private final String label;
    private volatile boolean warned;

    public ValidatingMap(Map<K, V> delegate, Collection<?> reservedKeys, String name, String description) {
        this.delegate = delegate;
        this.reserved = new HashSet<Object>(reservedKeys);
        this.label = name + " " + description;
    }

    public V get(Object key) {
        V v = delegate.get(key);
        return v != null ? v : overflow.get(key);
    }

    public V put(K key, V value) {
        V old = delegate.put(key, value);
        if (!delegate.containsKey(key)) {
            if (reserved.contains(key)) {
                return overflow.put(key, value);
            }
            if (!warned) {
                warned = true;
                LOG.warn(label + ": the map is full, " + key + " and further new keys are dropped");
            }
        }
        return old;
    }

    public V remove(Object key) {
        V v = delegate.remove(key);
        V o = overflow.remove(key);
        return v != null ? v : o;
    }

    public void clear() {
        delegate.clear();
        overflow.clear();
    }

    /** A snapshot of the entries. */
    public Set<Entry<K, V>> entrySet() {
        Map<K, V> all = new ConcurrentHashMap<K, V>(overflow);
        all.putAll(delegate);
        return all.entrySet();
    }
}
