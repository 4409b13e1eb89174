package com.fenvetra.ee.agent.commonservices.config;

/**
 * Told when the agent's connection to the controller changes.
 */
public interface ConnectivityEventListener {
    void onConnectivityEvent(ConnectivityEvent event);
}
