package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Observable;
import java.util.Observer;

/**
 * Resets the request counters, reloading their limits, when the snapshot service tells of a change of its settings.
 */
class ResetListener implements Observer {

    private final TypedRequestCounter counter;

    ResetListener(TypedRequestCounter counter) {
        this.counter = counter;
    }

    public void update(Observable source, Object change) {
        TypedRequestCounter.resetAll();
    }
}
