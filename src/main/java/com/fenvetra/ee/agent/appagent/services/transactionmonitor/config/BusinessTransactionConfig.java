package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collection;

/**
 * The configuration of one business transaction that its snapshots read: the data gatherers in
 * force for it, whose data its snapshots collect.
 */
public class BusinessTransactionConfig {

    private final Collection<ADataGathererConfig> dataCollectorSettings;

    public BusinessTransactionConfig(Collection<ADataGathererConfig> dataCollectorSettings) {
        this.dataCollectorSettings = dataCollectorSettings;
    }

    public Collection<ADataGathererConfig> getDataCollectorSettings() {
        return dataCollectorSettings;
    }

    public Collection<ADataGathererConfig> getRequestDataConfig() {
        return getDataCollectorSettings();
    }
}
