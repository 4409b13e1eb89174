package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;
import java.util.Observer;

/**
 * Whether the agent polls the controller for configuration in fast mode. Its observers get a
 * Boolean, true when fast polling is switched on, each time the mode changes.
 */
public class PollingModeMonitor extends Observable {

    private static final PollingModeMonitor INSTANCE = new PollingModeMonitor();

    private volatile boolean fastPolling;

    public static PollingModeMonitor getInstance() {
        return INSTANCE;
    }

    public boolean isFastPolling() {
        return fastPolling;
    }

    public synchronized void setFastPolling(boolean fastPolling) {
        if (this.fastPolling != fastPolling) {
            this.fastPolling = fastPolling;
            setChanged();
            notifyObservers(Boolean.valueOf(fastPolling));
        }
    }

    public void addPollingObserver(Observer observer) {
        addObserver(observer);
    }
}
