package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

/**
 * The agent-wide settings of a config poll's answer: the stall detection of the transactions that
 * have no configuration of their own.
 */
public class AgentSettingsConfig {
    private final StallConfiguration stallConfig;

    public AgentSettingsConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }
}
