package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A service that the kernel starts once its services are up, that can be switched on and off,
 * and that is activated when its configuration arrives.
 */
public interface ServiceLifecycle {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void start();

    void activate(boolean sendImmediately);
}
