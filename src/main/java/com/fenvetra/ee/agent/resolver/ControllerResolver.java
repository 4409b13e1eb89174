package com.fenvetra.ee.agent.resolver;

/**
 * Finds the application, tier and node names that an agent registers under with its controller.
 */
public interface ControllerResolver extends Runnable {
    boolean isResolved();

    NodeResolver getResolution();
}
