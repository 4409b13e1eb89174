package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * The frequent task of the top exit-call statistics: it aggregates the data queued since its last run,
 * unless the reporter is suspended.
 */
class FlushTask implements CleanupHook {
    private final TransactionStatsReporter owner;

    FlushTask(TransactionStatsReporter owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            if (TransactionStatsReporter.isSuspended()) {
                return;
            }
            TransactionStatsReporter.drainFor(owner);
        } catch (Throwable e) {
            TransactionStatsReporter.getLogger().error("Top exit-call statistics not aggregated", e);
        }
    }
}
