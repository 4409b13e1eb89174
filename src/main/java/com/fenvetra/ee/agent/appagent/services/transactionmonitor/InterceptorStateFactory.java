package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The reload that the transaction reporter schedules when its class or method patterns change: it
 * installs the reporter's definitions again, while the reporter is attached to an engine.
 */
class InterceptorStateFactory implements Runnable {
    private final TransactionMonitorService3 reporter;

    InterceptorStateFactory(TransactionMonitorService3 reporter) {
        this.reporter = reporter;
    }

    public void run() {
        if (TransactionMonitorService3.getRegistry(reporter) != null) {
            reporter.forceRefresh();
        }
    }
}
