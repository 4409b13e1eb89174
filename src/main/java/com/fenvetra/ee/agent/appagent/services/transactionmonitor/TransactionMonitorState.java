package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * State of the transaction monitor that its configurators set as they apply their rules.
 */
public class TransactionMonitorState {
    private static final TransactionMonitorState INSTANCE = new TransactionMonitorState();

    private volatile boolean fastServletInterceptionEnabled;

    public static TransactionMonitorState getInstance() {
        return INSTANCE;
    }

    /** Whether the servlet entry is intercepted by the fast servlet request interceptor. */
    public void setFastServletInterceptionEnabled(boolean enabled) {
        this.fastServletInterceptionEnabled = enabled;
    }
}
