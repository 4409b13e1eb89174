package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The captured objects by their identity hash, held weakly: at most limit of them, each dropped once it is
 * collected or has not been seen for the expiry; a purge runs every interval seconds.
 */
public class ReferenceCache {
    private final Map<Long, Entry> entries;
    private final long expiryMillis;
    private final int limit;

    public ReferenceCache(int initialCapacity, int expirySeconds, int limit, int interval, Scheduler scheduler, Logger logger) {
        this.entries = new ConcurrentHashMap<Long, Entry>(initialCapacity);
        this.expiryMillis = expirySeconds * 1000L;
        this.limit = limit;
        scheduler.schedule(new Runnable() {
            public void run() {
                purge();
            }
        }, interval, interval, AgentTimeUnit.SECONDS);
    }

    /** Holds the object under its identity hash, which it returns; -1 when the cache is full. */
    public long put(Object object) {
        long id = System.identityHashCode(object);
        Entry entry = entries.get(id);
        if (entry != null && entry.get() == object) {
            entry.seen = Clock.now();
        } else if (entries.size() < limit) {
            entries.put(id, new Entry(object));
        } else {
            return -1;
        }
        return id;
    }

    /** The object held under the identity hash, or null once it is gone. */
    public Object get(long id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.get();
    }

    public void clear() {
        entries.clear();
    }

    private void purge() {
        long oldest = Clock.now() - expiryMillis;
        for (Iterator<Entry> i = entries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.get() == null || entry.seen < oldest) {
                i.remove();
            }
        }
    }

    private static final class Entry extends WeakReference<Object> {
        volatile long seen = Clock.now();

        Entry(Object object) {
            super(object);
        }
    }
}
