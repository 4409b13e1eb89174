package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * A completed transaction as its metrics are recorded: whether it ran nested in another or inside the agent, the state
 * of its request (its error), and its socket metrics.
 */
public interface TransactionSnapshot extends SocketMetrics {

    boolean isReentrant();

    boolean isInternal();

    TransactionContext3 getRequestState();
}
