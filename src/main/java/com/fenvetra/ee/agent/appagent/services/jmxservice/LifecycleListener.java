package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Observable;
import java.util.Observer;

/**
 * Told when the agent's services are switched on or off: a restart from elsewhere ends the
 * memory watchdog's wait and brings its checks back.
 */
class LifecycleListener implements Observer {

    private final MemoryMonitor monitor;

    LifecycleListener(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void update(Observable o, Object arg) {
        if (Boolean.TRUE.equals(arg) && MemoryMonitor.isSuspended(monitor)) {
            Restarter restarter = MemoryMonitor.getRestarter(monitor);
            MemoryMonitor.setRestarter(monitor, null);
            MemoryMonitor.setSuspended(monitor, false);
            if (restarter != null) {
                restarter.cancel();
            }
            if (MemoryMonitor.isErrorEnabled(monitor)) {
                monitor.scheduleSlowCheck(false);
            }
        }
    }
}
