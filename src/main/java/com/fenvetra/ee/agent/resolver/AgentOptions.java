package com.fenvetra.ee.agent.resolver;

import java.util.Collections;
import java.util.Map;

/**
 * The agent's naming options from its settings source: application, tier and node names and the like.
 */
public class AgentOptions {
    private final Map<String, String> options;

    public AgentOptions(Map<String, String> options) {
        this.options = Collections.unmodifiableMap(options);
    }

    public String getOption(String name) {
        return options.get(name);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return options.toString();
    }
}
