package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers components with the controller: a record waits among the pending ones until the controller
 * gives its key an id; at most a fixed number wait.
 */
public class TransactionReporter {

    private final int maxPending;
    private final Map<String, ServiceCallRecord> pendingCalls = new ConcurrentHashMap<String, ServiceCallRecord>();
    private final Map<String, Long> registeredResults = new ConcurrentHashMap<String, Long>();

    public TransactionReporter(int maxPending) {
        this.maxPending = maxPending;
    }

    /** The id the controller gave the record's key; null while the record waits to be registered. */
    public Long register(ServiceCallRecord record) {
        Long id = registeredResults.get(record.getId());
        if (id == null && !isPendingLimitReached()) {
            pendingCalls.put(record.getId(), record);
        }
        return id;
    }

    public void unregister(ServiceCallRecord record) {
        pendingCalls.remove(record.getId());
        registeredResults.remove(record.getId());
    }

    public boolean isPendingLimitReached() {
        return pendingCalls.size() >= maxPending;
    }
}
