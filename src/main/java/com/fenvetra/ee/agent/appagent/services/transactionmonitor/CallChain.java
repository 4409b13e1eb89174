package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/**
 * The chain of exit points that a continued or correlated transaction arrived through.
 */
public interface CallChain {

    public List<ExitPointEntry> getExitPoints();

    public void setExitPointEntries(List<ExitPointEntry> exitPoints);

    public boolean isDisabled();

    default List<ExitPointEntry> getExitPointEntries() {
        return getExitPoints();
    }
}
