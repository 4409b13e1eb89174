package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.util.Clock;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data gatherer configurations that the controller has put in force, by name; the configuration
 * handler replaces them with each answer that carries them.
 */
public class TransactionConfig {
    private volatile Map<String, ADataGathererConfig> dataGathererConfigs = Collections.emptyMap();
    private volatile long appliedAt;

    public void applyDataGathererConfigs(Collection<ADataGathererConfig> configs) {
        Map<String, ADataGathererConfig> byName = new LinkedHashMap<String, ADataGathererConfig>();
        if (configs != null) {
            for (ADataGathererConfig config : configs) {
                byName.put(config.getName(), config);
            }
        }
        dataGathererConfigs = byName;
        appliedAt = Clock.currentTime();
    }

    /** When the configuration in force was applied, in ms. */
    public long getTimingConfig() {
        return appliedAt;
    }

    /** The configuration of a business transaction: the data gatherers in force, whose data its snapshots collect. */
    public BusinessTransactionConfig getBTConfig(String btName) {
        return new BusinessTransactionConfig(dataGathererConfigs.values());
    }
}
