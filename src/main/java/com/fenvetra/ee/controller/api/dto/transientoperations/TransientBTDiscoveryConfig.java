package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.Map;

/** The settings of a live business-transaction discovery session. */
public class TransientBTDiscoveryConfig {
    private Map configMap;

    public Map getConfigMap() {
        return configMap;
    }
}
