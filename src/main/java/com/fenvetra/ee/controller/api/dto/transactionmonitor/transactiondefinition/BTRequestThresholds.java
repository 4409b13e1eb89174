/*
 * Pairs a business transaction's stall configuration with the slow threshold of its starting node.
 * Both references start null and are returned as stored.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

/** The request thresholds of a business transaction. */
public class BTRequestThresholds {
    private StallConfiguration stallConfig;
    private Threshold startingNodeSlowThreshold;

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public Threshold getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }
}
