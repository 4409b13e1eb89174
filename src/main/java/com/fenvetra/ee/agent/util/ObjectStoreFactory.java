package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Creates the stores of context objects.
 */
public final class ObjectStoreFactory {

    private ObjectStoreFactory() {
    }

    public static ObjectStore create(AgentLogger logger) {
        return new ObjectStore(logger);
    }
}
