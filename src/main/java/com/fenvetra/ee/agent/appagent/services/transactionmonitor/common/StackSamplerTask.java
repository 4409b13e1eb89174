package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Dumps the thread state each time it runs, until the {@link ThreadDumpReporter} has dumped its maximum and disables
 * itself.
 */
class StackSamplerTask implements Runnable {

    private final ThreadDumpReporter reporter;

    StackSamplerTask(ThreadDumpReporter reporter) {
        this.reporter = reporter;
    }

    public void run() {
        ThreadDumpReporter.dumpThreadState();
    }
}
