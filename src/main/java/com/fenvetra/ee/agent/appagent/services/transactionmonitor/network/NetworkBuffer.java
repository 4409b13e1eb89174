/*
 * Collects network transactions under one lock until they are flushed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The network transactions recorded since the last flush.
 */
public class NetworkBuffer {
    private final Collection<NetworkTransaction> transactions = new ArrayList<NetworkTransaction>();

    public synchronized void add(NetworkTransaction transaction) {
        transactions.add(transaction);
    }

    /**
     * Returns a copy, so a caller can iterate while other threads add or flush.
     */
    public synchronized Collection<NetworkTransaction> getTransactions() {
        return new ArrayList<NetworkTransaction>(transactions);
    }

    public synchronized void flush() {
        // Empties the buffer; copies taken earlier keep their contents.
        transactions.clear();
    }
}
