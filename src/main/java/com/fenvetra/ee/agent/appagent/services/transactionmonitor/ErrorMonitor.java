package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks the parts of the transaction monitor that count or report errors and metrics for the
 * business transactions.
 */
public interface ErrorMonitor {
}
