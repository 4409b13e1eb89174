package com.fenvetra.ee.agent.commonservices;

/**
 * Told when a key of the agent's key/value config store changes.
 */
public interface ConfigListener {
    void onConfigChanged(String key, String value);
}
