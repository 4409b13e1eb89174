/*
 * Combines a custom match rule with a discovery naming config; both stay null until their setters
 * are called.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The rule and naming that identify a business transaction. */
public class MatchCriteria {
    private CustomMatchPointDefinition matchRule;
    private DiscoveryNamingConfig namingConfig;

    public CustomMatchPointDefinition getMatchRule() {
        return matchRule;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public void setMatchRule(CustomMatchPointDefinition matchRule) {
        this.matchRule = matchRule;
    }
}
