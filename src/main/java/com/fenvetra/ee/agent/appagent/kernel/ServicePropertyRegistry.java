package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Holds the services' properties from the agent XML file and the controller, and tells their listeners.
 */
public interface ServicePropertyRegistry extends ConfigChangeListener {
}
