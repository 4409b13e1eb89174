package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Registered for a file of the agent's configuration folder, to be told when it changes.
 */
public interface ConfigFileChangeListener {
}
