package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * An agent event on its way to the controller.
 */
public interface KernelEvent {
    void send();
}
