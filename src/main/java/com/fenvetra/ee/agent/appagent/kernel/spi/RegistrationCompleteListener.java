package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told each time the node's registration with the controller has been answered.
 */
public interface RegistrationCompleteListener {
    void onRegistrationComplete(IConfigurationChannel channel);
}
