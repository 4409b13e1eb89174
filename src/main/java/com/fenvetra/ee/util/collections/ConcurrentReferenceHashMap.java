package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values may be held weakly or softly, so that the map never keeps
 * a class, a class loader or an application object alive. Entries whose key or value the collector
 * took are dropped on the next access. Keys compare by equals, or by identity with
 * {@link Option#IDENTITY_COMPARISONS}.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    /** How a key or value is held. */
    public enum ReferenceType { STRONG, WEAK, SOFT }

    /** Map options. */
    public enum Option { IDENTITY_COMPARISONS }

    private final ConcurrentHashMap<Object, Object> table;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final boolean identity;

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType, Set<Option> options) {
        this.table = new ConcurrentHashMap<Object, Object>(Math.max(initialCapacity, 1));
        this.keyType = keyType;
        this.valueType = valueType;
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
    }

    public ConcurrentReferenceHashMap() {
        this(16, ReferenceType.WEAK, ReferenceType.STRONG, EnumSet.noneOf(Option.class));
    }

    /** A key held strongly, weakly or softly, hashed and compared as the map's options say. */
    private static final class Key {
        final Object ref;
        final int hash;
        final boolean identity;

        Key(Object key, ReferenceType type, boolean identity, ReferenceQueue<Object> queue) {
            this.ref = type == ReferenceType.STRONG || queue == null ? key
                    : type == ReferenceType.WEAK ? new WeakReference<Object>(key, queue) : new SoftReference<Object>(key, queue);
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
            this.identity = identity;
        }

        Object get() {
            return ref instanceof Reference ? ((Reference<?>) ref).get() : ref;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Key) || ((Key) o).hash != hash) {
                return false;
            }
            Object a = get();
            Object b = ((Key) o).get();
            return a != null && (identity ? a == b : a.equals(b));
        }
    }

    private Key lookupKey(Object key) {
        return new Key(key, ReferenceType.STRONG, identity, null);
    }

    private Object wrapValue(V value) {
        return valueType == ReferenceType.STRONG ? value
                : valueType == ReferenceType.WEAK ? new WeakReference<Object>(value, queue) : new SoftReference<Object>(value, queue);
    }

    @SuppressWarnings("unchecked")
    private V unwrap(Object stored) {
        return (V) (stored instanceof Reference ? ((Reference<?>) stored).get() : stored);
    }

    /** Drops the entries whose key or value the collector took. */
    private void purge() {
        if (queue.poll() == null) {
            return;
        }
        while (queue.poll() != null) {
            // drain
        }
        for (Iterator<Map.Entry<Object, Object>> it = table.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, Object> e = it.next();
            if (((Key) e.getKey()).get() == null || unwrap(e.getValue()) == null) {
                it.remove();
            }
        }
    }

    public V get(Object key) {
        purge();
        return key == null ? null : unwrap(table.get(lookupKey(key)));
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public V put(K key, V value) {
        purge();
        return unwrap(table.put(new Key(key, keyType, identity, queue), wrapValue(value)));
    }

    public V putIfAbsent(K key, V value) {
        purge();
        Key k = new Key(key, keyType, identity, queue);
        while (true) {
            Object old = table.putIfAbsent(k, wrapValue(value));
            if (old == null) {
                return null;
            }
            V current = unwrap(old);
            if (current != null) {
                return current;
            }
            table.remove(k, old);
        }
    }

    public V remove(Object key) {
        purge();
        return key == null ? null : unwrap(table.remove(lookupKey(key)));
    }

    public boolean remove(Object key, Object value) {
        V current = get(key);
        return current != null && current.equals(value) && remove(key) != null;
    }

    public boolean replace(K key, V oldValue, V newValue) {
        V current = get(key);
        if (current == null || !current.equals(oldValue)) {
            return false;
        }
        put(key, newValue);
        return true;
    }

    public V replace(K key, V value) {
        return containsKey(key) ? put(key, value) : null;
    }

    public int size() {
        purge();
        return table.size();
    }

    public int getSize() {
        return size();
    }

    public void clear() {
        table.clear();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        return new AbstractSet<Map.Entry<K, V>>() {
            public int size() {
                return table.size();
            }

            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<Object, Object>> it = table.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> next = advance();
                    private Object lastKey;

                    @SuppressWarnings("unchecked")
                    private Map.Entry<K, V> advance() {
                        while (it.hasNext()) {
                            Map.Entry<Object, Object> e = it.next();
                            Object k = ((Key) e.getKey()).get();
                            V v = unwrap(e.getValue());
                            if (k != null && v != null) {
                                return new SimpleImmutableEntry<K, V>((K) k, v);
                            }
                        }
                        return null;
                    }

                    public boolean hasNext() {
                        return next != null;
                    }

                    public Map.Entry<K, V> next() {
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        Map.Entry<K, V> result = next;
                        lastKey = result.getKey();
                        next = advance();
                        return result;
                    }

                    public void remove() {
                        ConcurrentReferenceHashMap.this.remove(lastKey);
                    }
                };
            }
        };
    }
}
