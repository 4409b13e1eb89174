package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * The transaction definitions of one entry-point type as read from the agent's XML configuration
 * (by {@link MatchPointConfigReader}), handed to its entry-point handler.
 */
public class TransactionConfig2 {

    private final TransactionMatchPointConfig matchPointConfig;

    public TransactionConfig2(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }
}
