/*
 * Tracks the entry connection per thread and appends connection text to snapshot exit calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

/**
 * Keeps the connection that the current thread's transaction arrived on, and writes the connections
 * of each exit call into the detail of its snapshot exit call.
 */
public class DefaultNetworkDispatcher implements NetworkDispatcher {
    /**
     * Held per thread, so concurrent requests never see each other's entry.
     */
    private final ThreadLocal<NetworkTransaction> entry = new ThreadLocal<NetworkTransaction>();

    public void dispatchEntry(NetworkTransaction transaction, TransactionContext2 invocationContext) {
        entry.set(transaction);
    }

    public void dispatch(TransactionContext2 invocationContext) {
        // Removing the value also frees the slot, so a pooled thread does not carry the old entry
        // into its next transaction.
        entry.remove();
    }

    public NetworkTransaction getEntry() {
        return entry.get();
    }

    public void dispatchExitCalls(Collection<NetworkTransaction> transactions, ExitCall exitCall, SnapshotExitCall snapshotExitCall, Object context) {
        // Nothing changes when there is no snapshot call or no transaction to add.
        if (snapshotExitCall == null || transactions == null || transactions.isEmpty()) {
            return;
        }
        StringBuilder detail = new StringBuilder();
        if (snapshotExitCall.getDetailString() != null) {
            detail.append(snapshotExitCall.getDetailString());
        }
        for (NetworkTransaction transaction : transactions) {
            // A newline goes only between parts, e.g. existing detail find and two connections A
            // and B give find\nA\nB; with no prior detail the text starts with A.
            if (detail.length() > 0) {
                detail.append('\n');
            }
            detail.append(transaction);
        }
        snapshotExitCall.setDetailString(detail.toString());
    }
}
