package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The calls that a transaction made to one exit-call id, counted with the transaction.
 */
public class ExitCallStats extends AbstractCachedInfo {

    public ExitCallStats() {
        super(null, false);
    }
}
