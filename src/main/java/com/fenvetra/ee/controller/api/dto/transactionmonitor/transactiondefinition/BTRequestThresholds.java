package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

/** TODO */
public class BTRequestThresholds {
    private StallConfiguration stallConfig;
    private int startingNodeSlowThreshold;

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public int getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }
}
