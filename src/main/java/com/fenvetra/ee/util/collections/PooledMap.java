package com.fenvetra.ee.util.collections;

import java.util.HashMap;

/**
 * A map taken from a pool of reusable maps; it goes back to the pool, emptied, once released.
 */
public class PooledMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
