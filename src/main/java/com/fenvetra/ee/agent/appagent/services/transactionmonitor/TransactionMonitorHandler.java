package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The transaction monitor's handler, which the instrumentation service makes.
 */
public interface TransactionMonitorHandler {
}
