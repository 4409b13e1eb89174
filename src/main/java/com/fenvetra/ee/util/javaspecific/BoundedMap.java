package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.collections.bounded.BoundedContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map that holds at most a given number of entries: a new key beyond the bound is
 * not stored. Its keys and values can be iterated as snapshots ({@link MapIterator}).
 */
public class BoundedMap<K, V> extends ConcurrentHashMap<K, V> implements BoundedContainer {

    private volatile int capacity;

    public BoundedMap() {
        this(Integer.MAX_VALUE);
    }

    public BoundedMap(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /** Whether a new key would pass the bound. */
    protected boolean hasRoom(Object key) {
        return size() < capacity || containsKey(key);
    }

    /** Called when a new key is refused at the bound. */
    protected void boundExceeded(K key) {
    }

    public synchronized V put(K key, V value) {
        if (!hasRoom(key)) {
            boundExceeded(key);
            return null;
        }
        return super.put(key, value);
    }

    public synchronized V putIfAbsent(K key, V value) {
        if (!hasRoom(key)) {
            boundExceeded(key);
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public int count() {
        return size();
    }

    public MapIterator<K, V> keyIterator() {
        List<K> keys = new ArrayList<>(keySet());
        return new MapIterator<K, V>(this, keys, keys);
    }

    public MapIterator<K, V> keys() {
        return keyIterator();
    }

    public MapIterator<K, V> iterator() {
        return keyIterator();
    }

    public MapIterator<K, V> mapIterator() {
        return keyIterator();
    }

    /** A snapshot of the values; removing through it removes their entries. */
    public MapIterator<V, K> values() {
        List<K> keys = new ArrayList<>();
        List<V> values = new ArrayList<>();
        for (Map.Entry<K, V> e : entrySet()) {
            keys.add(e.getKey());
            values.add(e.getValue());
        }
        return new MapIterator<V, K>(this, keys, values);
    }
}
