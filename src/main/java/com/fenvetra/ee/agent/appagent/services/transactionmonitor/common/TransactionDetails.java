package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What the hotspot collection of a starting transaction needs to know of it: whether a snapshot
 * is taken of it and whether a diagnostic session runs on its business transaction.
 */
public final class TransactionDetails {

    private final boolean snapshotActive;
    private final boolean diagnosticSession;

    public TransactionDetails(boolean snapshotActive, boolean diagnosticSession) {
        this.snapshotActive = snapshotActive;
        this.diagnosticSession = diagnosticSession;
    }

    public boolean isSnapshotActive() {
        return snapshotActive;
    }

    public boolean isDiagnosticSession() {
        return diagnosticSession;
    }
}
