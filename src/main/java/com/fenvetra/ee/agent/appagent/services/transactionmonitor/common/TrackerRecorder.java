package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import java.util.Map;

/**
 * Records what a transaction's trackers hold into the properties that its snapshot reports, each
 * value as text under its key.
 */
public class TrackerRecorder {

    public void record(TransactionContext4 transaction, Map<?, ?> tracker) {
        for (Map.Entry<?, ?> entry : tracker.entrySet()) {
            if (entry.getKey() != null) {
                transaction.getTransactionProperties().put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
    }
}
