package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class MatchCriteria {
    private String matchRule;
    private DiscoveryNamingConfig namingConfig;

    public String getMatchRule() {
        return matchRule;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }
}
