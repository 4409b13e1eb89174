package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the monitors that install an entry type's interceptors: it keeps the custom match point
 * that the controller sent for the type, which forces the interceptors in even where the type's own
 * match point is disabled.
 */
public class BaseTransactionMonitor {
    private volatile TransactionMatchPointConfig customMatchPoint;

    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        this.customMatchPoint = config;
    }

    protected boolean isInstrumentationForced() {
        TransactionMatchPointConfig config = customMatchPoint;
        return config != null && config.isEnabled();
    }
}
