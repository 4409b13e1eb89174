package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A part of the transaction monitor that the agent service holds for the life of the monitor:
 * the demarcation API's transaction manager, the error service and the info-point metrics
 * recorder. Each brings its own operations; the type only marks them.
 */
public interface TransactionMonitor2 {
}
