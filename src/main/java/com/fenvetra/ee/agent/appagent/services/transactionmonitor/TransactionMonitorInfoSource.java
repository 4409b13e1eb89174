package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The source of the transaction monitor's metrics that the agent service keeps and tunes.
 */
public interface TransactionMonitorInfoSource {

    void setDetailMode(boolean detailMode);
}
