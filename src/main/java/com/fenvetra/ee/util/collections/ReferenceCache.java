package com.fenvetra.ee.util.collections;

import java.util.EnumSet;
import java.util.Set;

/**
 * A cache that never keeps its keys alive: keys are held weakly (or as the reference types given
 * say) and entries go with their keys. Its constructors take, in any order, the initial capacity,
 * the key and then the value reference type, and the options (one or a set).
 */
public class ReferenceCache<K, V> extends ConcurrentReferenceHashMap<K, V> {

    private volatile int maxSize = Integer.MAX_VALUE;
    private volatile String name;

    public ReferenceCache(Object... settings) {
        super(capacity(settings), referenceType(settings, 0, ReferenceType.WEAK),
                referenceType(settings, 1, ReferenceType.STRONG), options(settings));
    }

    /** Past this many entries, new keys are not added. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public V put(K key, V value) {
        if (size() >= maxSize && !containsKey(key)) {
            return null;
        }
        return super.put(key, value);
    }

    public V putIfAbsent(K key, V value) {
        if (size() >= maxSize && !containsKey(key)) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    private static int capacity(Object[] settings) {
        for (Object s : settings) {
            if (s instanceof Integer) {
                return (Integer) s;
            }
        }
        return 16;
    }

    private static ReferenceType referenceType(Object[] settings, int index, ReferenceType defaultType) {
        int seen = 0;
        for (Object s : settings) {
            if (s instanceof ReferenceType && seen++ == index) {
                return (ReferenceType) s;
            }
        }
        return defaultType;
    }

    @SuppressWarnings("unchecked")
    private static Set<Option> options(Object[] settings) {
        Set<Option> options = EnumSet.noneOf(Option.class);
        for (Object s : settings) {
            if (s instanceof Option) {
                options.add((Option) s);
            } else if (s instanceof Set) {
                options.addAll((Set<Option>) s);
            }
        }
        return options;
    }
}
