package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Cross-process correlation of business transactions.
 */
public final class TransactionCorrelator {

    private TransactionCorrelator() {
    }

    /**
     * Whether this agent's controller account is a self-service one; undetermined until the
     * configuration channel has been asked.
     */
    public enum SelfServiceStatus {
        UNDETERMINED, ENABLED, DISABLED
    }
}
