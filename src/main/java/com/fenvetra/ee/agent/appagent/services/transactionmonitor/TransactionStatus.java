package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The state of the transaction running on a thread, as discovery reads it: whether it is over,
 * and whether discovery is turned off on the thread.
 */
public class TransactionStatus {

    private final boolean completed;
    private final boolean discoveryDisabled;

    public TransactionStatus(boolean completed, boolean discoveryDisabled) {
        this.completed = completed;
        this.discoveryDisabled = discoveryDisabled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isDiscoveryDisabled() {
        return discoveryDisabled;
    }
}
