/*
 * Holds the end-user-monitoring record of one request and renders it as the correlation value
 * given to the page. A random id is fixed when the record is created. The snapshot guid, its
 * confirmation, the error flag and the exit-call count are filled in while the request runs, and
 * appendTo reads them all into one query-style string. The fields are volatile, so a write on one
 * thread is seen by the thread that renders the record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import java.util.UUID;

/**
 * The EUM record of one request: its id, the snapshot taken of it, its error state and its exit calls.
 */
public class EumSinkImpl implements CorrelationContext {
    private final String id = UUID.randomUUID().toString();
    private volatile String snapshotGuid;
    private volatile boolean snapshotConfirmed;
    private volatile boolean error;
    private volatile boolean used;
    private volatile int exitCount;

    /**
     * Counts one finished exit call on the transaction's sink and ignores a null transaction or
     * one without a sink. The lock makes the increment of the volatile counter atomic against
     * other completions.
     */
    public static void exitCallCompleted(TransactionContext4 parent) {
        if (parent != null && parent.getEumSink() != null) {
            EumSinkImpl sink = parent.getEumSink();
            synchronized (sink) {
                sink.exitCount++;
            }
        }
    }

    public static void onExitCallCleared(TransactionContext4 session) {
        exitCallCompleted(session);
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return EumConfigManager.getInstance().isEumActive();
    }

    public String getCorrelationHeader() {
        return id;
    }

    public StringBuilder appendTo(StringBuilder builder) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        // Example: an unconfirmed snapshot s1, an error and two exit calls give
        // g=<id>&s=s1&p=1&e=1&x=2. With no snapshot and no error, only g and x appear.
        builder.append("g=").append(id);
        if (snapshotGuid != null) {
            builder.append("&s=").append(snapshotGuid).append(snapshotConfirmed ? "" : "&p=1");
        }
        if (error) {
            builder.append("&e=1");
        }
        return builder.append("&x=").append(exitCount);
    }

    public void markUsed() {
        used = true;
    }

    public void markError() {
        error = true;
    }

    public void setSnapshotGuid(String guid, boolean confirmed) {
        this.snapshotGuid = guid;
        this.snapshotConfirmed = confirmed;
    }

    public void recordSnapshot(String guid, boolean confirmed) {
        setSnapshotGuid(guid, confirmed);
    }

    public void setExitCount(int exitCount) {
        this.exitCount = exitCount;
    }
}
