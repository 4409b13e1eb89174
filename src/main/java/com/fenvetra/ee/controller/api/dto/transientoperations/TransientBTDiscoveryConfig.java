package com.fenvetra.ee.controller.api.dto.transientoperations;

/** TODO */
public class TransientBTDiscoveryConfig {
    private String configMap;

    public String getConfigMap() {
        return configMap;
    }
}
