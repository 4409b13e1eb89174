package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * Builds the rule set that each custom-activity binding carries: the activity's naming rules.
 * A configuration carries no conditions or payload pointers of its own, so every kind of binding
 * gets the same rules; the kinds differ in the interceptor that the binding names.
 */
public final class RuleFactory {

    private RuleFactory() {
    }

    private static InstrumentationRuleSet create(CustomActivityNamingRule[] namingRules) {
        InstrumentationRuleSet ruleSet = new InstrumentationRuleSet();
        ruleSet.setNamingRules(namingRules);
        return ruleSet;
    }

    public static InstrumentationRuleSet createProducerRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createInProcessProducerRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createSplitExitRules(ActivityProducerConsumerConfiguration config) {
        return create(null);
    }

    public static InstrumentationRuleSet createExitPointRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createConsumerRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createInProcessConsumerRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createProcessingLoopRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createDemarcatorRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createDemarcatorCorrelationRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    /** The correlation rules of a POJO entry; the entry's own rule set is created empty and adds nothing. */
    public static InstrumentationRuleSet createPojoCorrelationRules(InstrumentationRuleSet entryRules, ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }

    public static InstrumentationRuleSet createMultithreadedTransactionRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        return create(namingRules);
    }
}
