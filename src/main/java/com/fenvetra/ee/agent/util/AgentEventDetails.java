package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The details map of an agent event, to which the sender adds its name/value pairs.
 */
public final class AgentEventDetails {

    private AgentEventDetails() {
    }

    public static Map<String, String> create() {
        return new HashMap<String, String>();
    }
}
