package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Marks a registrar that binds interceptors described in the agent's XML configuration.
 */
public interface ConfigurationBinder {
}
