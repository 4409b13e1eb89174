package com.fenvetra.ee.agent.configuration;

/**
 * The agent's configuration could not be loaded.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
