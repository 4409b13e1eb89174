package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache whose entries expire a given time after they were put. A key that it does not hold is
 * handed to {@link #load}, and a value so loaded is kept. Beyond the capacity the oldest entry
 * makes room; a task on the given scheduler drops the expired entries, once each maximum age.
 */
public abstract class TimedCache<K, V> {

    private final Map<K, Timed<V>> entries = new LinkedHashMap<K, Timed<V>>();
    private final long capacity;
    private final long maxAge;

    public TimedCache(Scheduler scheduler, long capacity, long maxAge) {
        this.capacity = capacity;
        this.maxAge = maxAge;
        scheduler.schedule(new Runnable() {
            public void run() {
                purge();
            }
        }, maxAge, maxAge, AgentTimeUnit.MILLISECONDS);
    }

    /** The value of a key that the cache does not hold. */
    public abstract V load(K key);

    public V get(K key) {
        V value = find(key);
        if (value == null) {
            value = load(key);
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    /** The value held for the key, or null when there is none or it has expired. */
    public synchronized V find(K key) {
        Timed<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired(System.currentTimeMillis())) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(K key, V value) {
        entries.remove(key);
        if (entries.size() >= capacity) {
            Iterator<K> oldest = entries.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        entries.put(key, new Timed<V>(value, System.currentTimeMillis() + maxAge));
    }

    synchronized void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Timed<V>> it = entries.values().iterator(); it.hasNext(); ) {
            if (it.next().expired(now)) {
                it.remove();
            }
        }
    }

    private static final class Timed<V> {
        final V value;
        final long expiresAt;

        Timed(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            return now >= expiresAt;
        }
    }
}
