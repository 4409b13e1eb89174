package com.fenvetra.ee.rest.controller.request;

import java.util.Set;

/**
 * The configuration objects that changed in one of the configuration generations of a config poll's answer.
 */
public class LatestConfigChangeInfo {
    private final Set<Object> configObjects;

    public LatestConfigChangeInfo(Set<Object> configObjects) {
        this.configObjects = configObjects;
    }

    public Set<Object> getConfigObjects() {
        return configObjects;
    }
}
