package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * A custom correlation rule on an intercepted method: the data gatherer that finds the carrier object of the
 * correlation, how the correlation value is read from it and how the outgoing correlation is written into it.
 */
public class ExitCallRule {
    private final MethodInvocationDataGathererConfig dataGathererConfig;
    private final AccessorSpec correlationConfig;
    private final AccessorSpec fieldSpec;

    public ExitCallRule(MethodInvocationDataGathererConfig dataGathererConfig, AccessorSpec correlationConfig,
                        AccessorSpec fieldSpec) {
        this.dataGathererConfig = dataGathererConfig;
        this.correlationConfig = correlationConfig;
        this.fieldSpec = fieldSpec;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return getDataGathererConfig();
    }

    /** How an incoming correlation value is read from the carrier. */
    public AccessorSpec getCorrelationConfig() {
        return correlationConfig;
    }

    /** How the outgoing correlation is written into the carrier. */
    public AccessorSpec getFieldSpec() {
        return fieldSpec;
    }
}
