/*
 * Keeps the demarcator it was last given and publishes it to AgentDelegate only while the enabled
 * flag is set, which starts true. disable publishes null in its place, and enable publishes the
 * stored one again, so a demarcator set while disabled takes effect at the next enable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Hands the transaction monitor's demarcator to the public agent API while monitoring is enabled,
 * and withdraws it while monitoring is hot-disabled.
 */
class TransactionHookRegistry {

    private volatile TransactionMonitor transactionMonitor;
    private volatile ITransactionDemarcator demarcator;
    private volatile boolean enabled = true;

    void setTransactionMonitor(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    void setDemarcator(ITransactionDemarcator demarcator) {
        this.demarcator = demarcator;
        if (enabled) {
            AgentDelegate.setTransactionDemarcator(demarcator);
        }
    }

    /**
     * Publishes whatever demarcator is stored, which is null if setDemarcator was never called.
     */
    void enable() {
        enabled = true;
        AgentDelegate.setTransactionDemarcator(demarcator);
    }

    void disable() {
        enabled = false;
        AgentDelegate.setTransactionDemarcator(null);
    }
}
