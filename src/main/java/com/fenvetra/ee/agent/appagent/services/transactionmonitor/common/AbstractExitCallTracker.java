package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Base of the public API's call demarcation: it answers nothing while transaction monitoring is
 * off or not started yet.
 */
public abstract class AbstractExitCallTracker {

    protected boolean isDisabled() {
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        return monitor == null || monitor.isDisabled();
    }

    protected boolean isSuppressed() {
        return isDisabled();
    }
}
