package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;
import java.util.Observer;

/**
 * Whether the agent polls the controller for configuration at the fast interval. Observers hear
 * of each change of the mode with a Boolean, true when fast polling is switched on.
 */
public class PollingModeMonitor extends Observable {
    private static final PollingModeMonitor instance = new PollingModeMonitor();

    private volatile boolean fastPolling;

    public static PollingModeMonitor getInstance() {
        return instance;
    }

    public boolean isFastPolling() {
        return fastPolling;
    }

    public void addPollingObserver(Observer observer) {
        addObserver(observer);
    }

    public synchronized void setFastPolling(boolean fastPolling) {
        if (this.fastPolling == fastPolling) {
            return;
        }
        this.fastPolling = fastPolling;
        setChanged();
        notifyObservers(Boolean.valueOf(fastPolling));
    }
}
