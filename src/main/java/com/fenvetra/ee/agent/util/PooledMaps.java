package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.PooledMap;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A pool of reusable maps: a released map is emptied and handed out again by the next acquire.
 * The pool keeps at most 256 idle maps.
 */
public final class PooledMaps {

    private static final ArrayBlockingQueue<PooledMap<?, ?>> IDLE = new ArrayBlockingQueue<PooledMap<?, ?>>(256);

    private PooledMaps() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> PooledMap<K, V> acquire() {
        PooledMap<?, ?> map = IDLE.poll();
        return map != null ? (PooledMap<K, V>) map : new PooledMap<K, V>();
    }

    public static void release(PooledMap<?, ?> map) {
        map.clear();
        IDLE.offer(map);
    }
}
