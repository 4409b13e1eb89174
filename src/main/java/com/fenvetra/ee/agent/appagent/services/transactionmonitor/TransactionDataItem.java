package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

/**
 * A data-gatherer definition attached to the instrumentation of the method it gathers from.
 */
public class TransactionDataItem {
    private final POJODataGathererConfig config;

    public TransactionDataItem(POJODataGathererConfig config) {
        this.config = config;
    }

    public POJODataGathererConfig getConfig() {
        return config;
    }
}
