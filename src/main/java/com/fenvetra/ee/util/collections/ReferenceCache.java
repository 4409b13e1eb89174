/*
 * Maps keys to values while holding each key through a WeakReference, so an entry can vanish once
 * its key is unreachable elsewhere. Every stored key is wrapped in a Key registered with a
 * reference queue, which the garbage collector fills as referents are cleared. Most reads and
 * writes call expunge first to drop those entries. Lookups wrap the caller's key in a queue-less
 * Key whose hash and equality match the stored one, compared by identity or by equals.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map that does not keep its keys alive: an entry goes once its key (a connection,
 * a class, a class loader of the application) is no longer used elsewhere. Keys are weak unless
 * made strong; with {@link Option#IDENTITY_COMPARISONS} they are compared by identity. A new key
 * beyond the capacity is not stored.
 */
public class ReferenceCache<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Keyed by Object so that both the queue's Reference objects and the lookup wrappers can be
     * passed to it without casts.
     */
    private final ConcurrentHashMap<Object, V> map = new ConcurrentHashMap<>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<>();
    /**
     * False only for ReferenceType.STRONG. When it is false, each Key also holds its referent in a
     * plain field, so the referent is never cleared.
     */
    private final boolean weakKeys;
    private final boolean identity;
    private final int capacity;

    public ReferenceCache(int capacity, ReferenceType keyType, Set<Option> options) {
        this.capacity = capacity;
        this.weakKeys = keyType != ReferenceType.STRONG;
        this.identity = options.contains(Option.IDENTITY_COMPARISONS);
    }

    public ReferenceCache() {
        this(Integer.MAX_VALUE, ReferenceType.WEAK, EnumSet.noneOf(Option.class));
    }

    public ReferenceCache(int initialCapacity) {
        this();
    }

    public ReferenceCache(Option option) {
        this(Integer.MAX_VALUE, ReferenceType.WEAK, EnumSet.of(option));
    }

    public ReferenceCache(ReferenceType keyType, ReferenceType valueType) {
        this(Integer.MAX_VALUE, keyType, EnumSet.noneOf(Option.class));
    }

    public ReferenceCache(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        this(keyType, valueType);
    }

    /** A key as held in the map; a lookup key is made the same way without a queue. */
    private final class Key extends WeakReference<K> {
        private final int hash;
        private final K strong;

        Key(K key, ReferenceQueue<K> q) {
            super(key, q);
            // The hash is computed once, while the referent is still present. It therefore stays
            // stable after the garbage collector clears the referent, and the entry can still be
            // found and removed.
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
            this.strong = weakKeys ? null : key;
        }

        public int hashCode() {
            return hash;
        }

        @SuppressWarnings("unchecked")
        public boolean equals(Object o) {
            // A cleared Key equals only itself. This branch is what lets expunge remove it, since
            // get() then returns null and the comparison below would fail.
            if (o == this) {
                return true;
            }
            if (!(o instanceof ReferenceCache.Key)) {
                return false;
            }
            K mine = get();
            K other = ((Key) o).get();
            // Both referents must be present, so two cleared keys never match each other.
            return mine != null && (identity ? mine == other : mine.equals(other));
        }
    }

    private void expunge() {
        // Each polled reference is one of the stored Keys, and its identity equality with itself
        // makes the remove hit its entry.
        for (Reference<? extends K> r; (r = queue.poll()) != null; ) {
            map.remove(r);
        }
    }

    @SuppressWarnings("unchecked")
    private Key lookup(Object key) {
        // A null queue means this wrapper is never enqueued; it exists only for the duration of
        // one map call.
        return new Key((K) key, null);
    }

    public V get(Object key) {
        expunge();
        return key == null ? null : map.get(lookup(key));
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public V put(K key, V value) {
        expunge();
        Key k = lookup(key);
        // At capacity, a key not yet present is dropped and null is returned, the same as when no
        // previous value existed. An existing key is still replaced.
        if (map.size() >= capacity && !map.containsKey(k)) {
            return null;
        }
        return map.put(new Key(key, queue), value);
    }

    public V putIfAbsent(K key, V value) {
        expunge();
        Key k = lookup(key);
        if (map.size() >= capacity && !map.containsKey(k)) {
            return null;
        }
        return map.putIfAbsent(new Key(key, queue), value);
    }

    public V remove(Object key) {
        expunge();
        return key == null ? null : map.remove(lookup(key));
    }

    public boolean remove(Object key, Object value) {
        return key != null && map.remove(lookup(key), value);
    }

    public boolean replace(K key, V oldValue, V newValue) {
        return map.replace(lookup(key), oldValue, newValue);
    }

    public V replace(K key, V value) {
        return map.replace(lookup(key), value);
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        expunge();
        return map.size();
    }

    public int getSize() {
        return size();
    }

    /** The live entries; entries whose key is gone are skipped. */
    public Set<Map.Entry<K, V>> entrySet() {
        expunge();
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<Object, V>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    // The first live entry is fetched when the iterator is made, and each next()
                    // pre-fetches the one after, so hasNext only tests for null.
                    private Map.Entry<K, V> next = advance();

                    @SuppressWarnings("unchecked")
                    private Map.Entry<K, V> advance() {
                        while (it.hasNext()) {
                            Map.Entry<Object, V> e = it.next();
                            // Keys cleared after the last expunge are skipped here rather than
                            // returned with a null key.
                            K k = ((Key) e.getKey()).get();
                            if (k != null) {
                                return new SimpleEntry<>(k, e.getValue());
                            }
                        }
                        return null;
                    }

                    public boolean hasNext() {
                        return next != null;
                    }

                    public Map.Entry<K, V> next() {
                        Map.Entry<K, V> e = next;
                        if (e == null) {
                            throw new java.util.NoSuchElementException();
                        }
                        next = advance();
                        return e;
                    }
                };
            }

            public int size() {
                return map.size();
            }
        };
    }
}
