package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Resets one request counter; scheduled every minute for each counter.
 */
class ResetTask implements Runnable {

    private final TypedRequestCounter counter;

    ResetTask(TypedRequestCounter counter) {
        this.counter = counter;
    }

    public void run() {
        counter.reset();
    }
}
