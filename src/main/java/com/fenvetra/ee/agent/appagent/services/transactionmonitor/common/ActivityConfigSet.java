package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * The custom activities of one configuration file: where each is produced and consumed, the rules
 * that name them, and the class filter that their instrumentation keeps to (none when null).
 */
public class ActivityConfigSet {

    private ActivityProducerConsumerConfiguration[] configurations;
    private CustomActivityNamingRule[] namingRules;
    private TransactionConfig transactionConfig;

    public ActivityProducerConsumerConfiguration[] getConfigurations() {
        return configurations;
    }

    public CustomActivityNamingRule[] getNamingRules() {
        return namingRules;
    }

    public TransactionConfig getTransactionConfig() {
        return transactionConfig;
    }

    public boolean isEmpty() {
        return configurations == null || configurations.length == 0;
    }
}
