package com.fenvetra.ee.util.collections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map of counts or settings looked up by rule.
 */
public class LookupMap<K, V> extends ConcurrentHashMap<K, V> {
}
