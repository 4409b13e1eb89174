package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

/**
 * The POJO match point that a binding carries to the entry-point interceptors at its methods:
 * its definition, and whether it names transactions, detects errors, or both.
 */
public class MatchPointDetails implements Interceptor {
    private final CustomMatchPointDefinition definition;
    private boolean transactionRule = true;
    private boolean errorRule;

    public MatchPointDetails(CustomMatchPointDefinition definition) {
        this.definition = definition;
    }

    public CustomMatchPointDefinition getDefinition() {
        return definition;
    }

    public void setTransactionRule(boolean transactionRule) {
        this.transactionRule = transactionRule;
    }

    public void setErrorRule(boolean errorRule) {
        this.errorRule = errorRule;
    }

    private IMatchPointRule rule() {
        return definition == null ? null : definition.getMatchPointRule();
    }

    public boolean isEnabled() {
        IMatchPointRule rule = rule();
        return rule == null || rule.isEnabled();
    }

    /** True when the match point excludes the calls it matches. */
    public boolean isExcludedByIndex() {
        IMatchPointRule rule = rule();
        return rule != null && rule.isExcluded();
    }

    public boolean isExcludedByCount() {
        return isExcludedByIndex();
    }

    /** True for a match point that only detects errors: its calls start no transaction. */
    public boolean shouldSkip() {
        return errorRule && !transactionRule;
    }

    public String getTransactionName() {
        return definition == null ? null : definition.getBusinessTransactionName();
    }

    /** The split that names the transaction from the call's data, if the rule has one. */
    public SplitConfig getDataGatherer() {
        IMatchPointRule rule = rule();
        if (rule instanceof POJOMatchRule) {
            SplitConfig[] splits = ((POJOMatchRule) rule).getSplitConfig();
            return splits != null && splits.length > 0 ? splits[0] : null;
        }
        return null;
    }

    public String toString() {
        return "MatchPointDetails[" + (definition == null ? null : definition.getName()) + "]";
    }
}
