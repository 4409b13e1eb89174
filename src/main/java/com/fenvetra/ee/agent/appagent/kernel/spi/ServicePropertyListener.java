package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a property of a service changes, from the agent XML file or from the controller.
 */
public interface ServicePropertyListener {
    void servicePropertyChanged(String serviceName, String name, String newValue);
}
