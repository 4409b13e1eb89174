/*
 * Holds, unchanged after construction, what business-transaction discovery needs for one
 * entry-point type: its types, match rules, entry point names, a settings object and an on/off
 * flag. The constructor stores each argument as given and each getter returns it as is; only the
 * agent configuration is fetched on each call instead of stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.List;

/**
 * The discovery of business transactions at the entry points of one type: the match rules, each
 * with the entry point name it gives, and the settings of the discovery.
 */
public class EntryPointContext {

    private final TransactionEntryPointType entryPointType;
    private final BusinessTransactionType businessTransactionType;
    /**
     * Kept by reference, not copied, so a caller that later changes the list it passed also
     * changes what getMatchRules returns; the same holds for entryPointNames.
     */
    private final List<IMatchPointRule> matchRules;
    private final List<String> entryPointNames;
    private final TransactionContext4 discoverySettings;
    private final boolean discoveryEnabled;

    /**
     * No argument is checked; a null is stored as given and comes back from its getter.
     */
    public EntryPointContext(TransactionEntryPointType entryPointType, BusinessTransactionType businessTransactionType,
            List<IMatchPointRule> matchRules, List<String> entryPointNames, TransactionContext4 discoverySettings,
            boolean discoveryEnabled) {
        this.entryPointType = entryPointType;
        this.businessTransactionType = businessTransactionType;
        this.matchRules = matchRules;
        this.entryPointNames = entryPointNames;
        this.discoverySettings = discoverySettings;
        this.discoveryEnabled = discoveryEnabled;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return businessTransactionType;
    }

    public List<IMatchPointRule> getMatchRules() {
        return matchRules;
    }

    public List<String> getEntryPointNames() {
        return entryPointNames;
    }

    public TransactionContext4 getDiscoverySettings() {
        return discoverySettings;
    }

    /**
     * Read from the singleton at each call, so it gives the configuration in force now, not at
     * construction.
     */
    public AgentConfiguration getConfiguration() {
        return AgentConfiguration.getInstance();
    }
}
