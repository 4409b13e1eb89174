package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.collections.ReferenceMapConfig;

import java.util.EnumSet;
import java.util.Set;

/**
 * Builds a {@link ReferenceCache}: its options, reference types, bound and name.
 */
public class CacheBuilder {

    private Set<ConcurrentReferenceHashMap.Option> options = EnumSet.noneOf(ConcurrentReferenceHashMap.Option.class);
    private ConcurrentReferenceHashMap.ReferenceType keyType = ConcurrentReferenceHashMap.ReferenceType.WEAK;
    private ConcurrentReferenceHashMap.ReferenceType valueType = ConcurrentReferenceHashMap.ReferenceType.STRONG;
    private int capacity = 16;
    private int maxSize = Integer.MAX_VALUE;
    private String name;
    private String description;
    private Object factory;

    public CacheBuilder withOptions(Set<ConcurrentReferenceHashMap.Option> options) {
        this.options = options;
        return this;
    }

    public CacheBuilder options(Set<ConcurrentReferenceHashMap.Option> options) {
        return withOptions(options);
    }

    public CacheBuilder withReferenceConfig(ReferenceMapConfig config) {
        this.keyType = config.getKeyType();
        this.valueType = config.getValueType();
        return this;
    }

    /** The expected number of entries, which is also the bound. */
    public CacheBuilder withCapacity(int capacity) {
        this.capacity = capacity;
        this.maxSize = capacity;
        return this;
    }

    public CacheBuilder withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public CacheBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public CacheBuilder name(String name) {
        return withName(name);
    }

    public CacheBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public CacheBuilder description(String description) {
        return withDescription(description);
    }

    public CacheBuilder withLabel(String label) {
        return withDescription(label);
    }

    public CacheBuilder withType(String type) {
        return withDescription(type);
    }

    /** The object that the cache's values come from. */
    public CacheBuilder withFactory(Object factory) {
        this.factory = factory;
        return this;
    }

    public Object getFactory() {
        return factory;
    }

    public <K, V> ReferenceCache<K, V> build() {
        ReferenceCache<K, V> cache = new ReferenceCache<K, V>(capacity, keyType, valueType, options);
        cache.setMaxSize(maxSize);
        cache.setName(description == null ? name : name + " (" + description + ")");
        return cache;
    }
}
