package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * One captured collection, held weakly until the collector samples it.
 */
public class MemoryBatch extends WeakReference<Object> {
    public MemoryBatch(Object collection) {
        super(collection);
    }

    /** The collection's element count now; -1 once it is gone. */
    public int size() {
        Object collection = get();
        if (collection instanceof Collection) {
            return ((Collection) collection).size();
        }
        if (collection instanceof Map) {
            return ((Map) collection).size();
        }
        return -1;
    }
}
