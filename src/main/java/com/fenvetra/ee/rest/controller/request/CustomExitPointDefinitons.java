package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

import java.util.Collection;

/**
 * The custom exit point definitions of a config poll's answer, with the backend configurations
 * that go with them, as of their timestamp.
 */
public class CustomExitPointDefinitons {
    private final long timestamp;
    private final Collection<CustomExitPointDefinition> definitions;
    private final Collection<?> backendConfigs;

    public CustomExitPointDefinitons(long timestamp, Collection<CustomExitPointDefinition> definitions,
                                     Collection<?> backendConfigs) {
        this.timestamp = timestamp;
        this.definitions = definitions;
        this.backendConfigs = backendConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<CustomExitPointDefinition> getDefinitions() {
        return definitions;
    }

    public Collection<?> getBackendConfigs() {
        return backendConfigs;
    }
}
