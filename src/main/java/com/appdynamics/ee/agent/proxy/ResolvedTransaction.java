package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

/**
 * A business transaction that a language agent's BT identifier resolved to, with the exit points
 * of its correlation when it continues a transaction of another tier (null when it does not).
 */
class ResolvedTransaction
{
    final TransactionContext transaction;
    final ThreadSafeList exitPoints;

    ResolvedTransaction(TransactionContext transaction)
    {
        this(transaction, null);
    }

    ResolvedTransaction(TransactionContext transaction, ThreadSafeList exitPoints)
    {
        this.transaction = transaction;
        this.exitPoints = exitPoints;
    }
}
