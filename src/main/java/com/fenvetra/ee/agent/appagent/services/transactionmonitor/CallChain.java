package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/**
 * The chain of exit points that a continued or correlated transaction arrived through.
 */
public interface CallChain {

    public List<ExitPointEntry> getExitPoints();

    public void setExitPointEntries(List<ExitPointEntry> exitPoints);

    public boolean isDisabled();

    /** What the caller's transaction hands on to the transaction that continues it. */
    public long getTransactionId();

    public String getRequestData();

    public boolean isForced();

    public boolean isSnapshotEnabled();

    public String getCorrelationData();

    public String getMarker();

    public Object getRequestDetails();

    default List<ExitPointEntry> getExitPointEntries() {
        return getExitPoints();
    }
}
