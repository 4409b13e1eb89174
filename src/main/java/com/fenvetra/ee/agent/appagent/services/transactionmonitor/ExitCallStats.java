package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregatorSet;

/**
 * The calls that a transaction made to one exit-call id, counted with the transaction: once its
 * metric views are set, each call counts in the transaction's view and in the agent's.
 */
public class ExitCallStats extends AbstractCachedInfo {

    private AbstractCachedInfo transactionStats;
    private AbstractCachedInfo agentStats;

    public ExitCallStats() {
        super(null, false);
    }

    public boolean isInitialized() {
        return transactionStats != null;
    }

    public void setStatsManagers(MetricAggregatorSet transactionView, MetricAggregatorSet agentView) {
        transactionStats = new AbstractCachedInfo(transactionView, isAsync());
        agentStats = new AbstractCachedInfo(agentView, isAsync());
    }

    @Override
    public void record(long value, boolean failed) {
        if (transactionStats != null) {
            transactionStats.record(value, failed);
            agentStats.record(value, failed);
        }
    }

    @Override
    public void flush() {
        if (transactionStats != null) {
            transactionStats.flush();
            agentStats.flush();
        }
    }
}
