package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks the parts of the transaction monitor that take the errors of business transactions as
 * the transactions start and end.
 */
public interface TransactionListener {
}
