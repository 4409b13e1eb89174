package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The periodic task of the custom exit points: each turbo exit point's holder lets go of the match point
 * and the exit call it kept in the last period, so that it takes up the next ones.
 */
class InstrumentationGate implements Runnable {
    private final CustomExitPointManager manager;

    InstrumentationGate(CustomExitPointManager manager) {
        this.manager = manager;
    }

    public void run() {
        for (Object holder : CustomExitPointManager.getTurboDefinitions().values()) {
            ((TransactionSnapshotHolder) holder).reset();
        }
    }
}
