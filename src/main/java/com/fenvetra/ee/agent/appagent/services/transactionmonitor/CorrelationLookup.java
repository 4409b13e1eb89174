package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The correlation ids of the transactions that the demarcation API resumes by name: each name
 * gets one id, the same each time it is looked up, which the resumed transaction carries as the
 * correlation id of the exit call it came in by.
 */
public class CorrelationLookup {

    private final AtomicLong ids = new AtomicLong();
    private final ConcurrentMap<String, Long> idsByName = new ConcurrentHashMap<String, Long>();

    /**
     * The id of that name; null for no name.
     */
    public Long lookup(String name) {
        if (name == null) {
            return null;
        }
        Long id = idsByName.get(name);
        if (id == null) {
            Long created = Long.valueOf(ids.incrementAndGet());
            id = idsByName.putIfAbsent(name, created);
            if (id == null) {
                id = created;
            }
        }
        return id;
    }
}
