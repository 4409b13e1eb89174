package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDetails;

/**
 * Whether the hotspot collection of a transaction takes call stacks and sends them: it takes them
 * while a snapshot or a diagnostic session covers the transaction, and sends them with a snapshot.
 */
public final class CallStackSettings {

    private CallStackSettings() {
    }

    public static boolean shouldTakeCallStacks(TransactionDetails details) {
        return details.isSnapshotActive() || details.isDiagnosticSession();
    }

    public static boolean shouldSendCallStacks(TransactionDetails details) {
        return details.isSnapshotActive();
    }
}
