package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Business transaction definitions handed to a detector in place of those in force, as a
 * transient discovery session sends them.
 */
public class MatchPointConfigMatcher implements EntryContext {

    private final TransactionMatchPointConfig matchPointConfig;

    public MatchPointConfigMatcher(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }
}
