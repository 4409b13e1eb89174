package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.collections.ReferenceMapConfig;

import java.util.EnumSet;
import java.util.Set;

/**
 * Builds a {@link ReferenceCache} from its settings: options, capacity, and the name and
 * description that label it.
 */
public class CacheBuilder {

    private Set<Option> options = EnumSet.noneOf(Option.class);
    private int capacity = Integer.MAX_VALUE;
    private String name = "";
    private String description = "";
    private ReferenceType keyType = ReferenceType.WEAK;

    public CacheBuilder withOptions(Set<Option> options) {
        this.options = options;
        return this;
    }

    public CacheBuilder options(Set<Option> options) {
        return withOptions(options);
    }

    public CacheBuilder withCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public CacheBuilder capacity(int capacity) {
        return withCapacity(capacity);
    }

    /** How keys are held, by the name of a {@link ReferenceType} in any case; another name keeps the setting. */
    public CacheBuilder keyStrength(String type) {
        this.keyType = referenceType(type, keyType);
        return this;
    }

    /** How values are held: the cache holds them strongly, whatever the name. */
    public CacheBuilder valueStrength(String type) {
        return this;
    }

    private static ReferenceType referenceType(String name, ReferenceType otherwise) {
        for (ReferenceType t : ReferenceType.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return otherwise;
    }

    /** Takes how keys are held from the configuration. */
    public CacheBuilder withReferenceConfig(ReferenceMapConfig config) {
        this.keyType = config.getKeyType();
        return this;
    }

    public CacheBuilder withMaxSize(int maxSize) {
        return withCapacity(maxSize);
    }

    public CacheBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public CacheBuilder name(String name) {
        return withName(name);
    }

    public CacheBuilder description(String description) {
        return withDescription(description);
    }

    public CacheBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    /** The owner of the values that callers put: the cache creates no values itself, so the owner changes nothing. */
    public CacheBuilder withFactory(Object owner) {
        return this;
    }

    public CacheBuilder withLabel(String label) {
        return withDescription(label);
    }

    public CacheBuilder withType(String type) {
        return withDescription(type);
    }

    public String getLabel() {
        return name + " " + description;
    }

    public <K, V> ReferenceCache<K, V> build() {
        return new ReferenceCache<K, V>(capacity, keyType, options);
    }
}
