package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** TODO */
public class TransactionMatchPointConfig {
    private String customDefinitions;
    private int customMatchPointDefinitionsAsArrayList;
    private MatchPointDiscoveryConfig discoveryConfig;
    private TransactionEntryPointType entryPointType;
    private boolean enabled;

    public String getCustomDefinitions() {
        return customDefinitions;
    }

    public int getCustomMatchPointDefinitionsAsArrayList() {
        return customMatchPointDefinitionsAsArrayList;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // OTHERS: [('addCustomMatchPointDefinition', 'CustomMatchPointDefinition')]
}
