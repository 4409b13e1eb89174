package com.fenvetra.ee.util.collections;

/**
 * How a reference cache holds its keys and values.
 */
public interface ReferenceMapConfig {

    ConcurrentReferenceHashMap.ReferenceType getKeyType();

    ConcurrentReferenceHashMap.ReferenceType getValueType();
}
