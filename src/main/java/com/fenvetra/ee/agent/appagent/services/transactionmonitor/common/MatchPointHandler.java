package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the rule managers that bind match points: besides the business transaction match
 * points, the match points that only detect errors, when an error configuration gives them.
 */
public abstract class MatchPointHandler {

    private volatile TransactionMatchPointConfig errorMatchPointConfig;

    protected boolean isErrorDetectionEnabled() {
        TransactionMatchPointConfig config = errorMatchPointConfig;
        return config != null && config.isEnabled();
    }

    protected TransactionMatchPointConfig getErrorMatchPointConfig() {
        return errorMatchPointConfig;
    }
}
