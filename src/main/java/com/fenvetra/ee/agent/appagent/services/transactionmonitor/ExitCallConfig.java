package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * A custom exit call configured on a method: what it gathers (one call each value when multi-valued), how the
 * call is named, and the correlation rule that writes the outgoing correlation into the gathered object.
 */
public class ExitCallConfig {
    private final MethodInvocationDataGathererConfig dataGathererConfig;
    private final boolean multiValued;
    private final ExitCallRule exitPoint;
    private final boolean callIdSuffix;
    private final String namingType;
    private final MethodInvocationDataGathererConfig nameGathererConfig;
    private final String fixedName;
    private final String namePrefix;

    public ExitCallConfig(MethodInvocationDataGathererConfig dataGathererConfig, boolean multiValued,
                          ExitCallRule exitPoint, boolean callIdSuffix, String namingType,
                          MethodInvocationDataGathererConfig nameGathererConfig, String fixedName, String namePrefix) {
        this.dataGathererConfig = dataGathererConfig;
        this.multiValued = multiValued;
        this.exitPoint = exitPoint;
        this.callIdSuffix = callIdSuffix;
        this.namingType = namingType;
        this.nameGathererConfig = nameGathererConfig;
        this.fixedName = fixedName;
        this.namePrefix = namePrefix;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public ExitCallRule getExitPoint() {
        return exitPoint;
    }

    public boolean hasCallIdSuffix() {
        return callIdSuffix;
    }

    public String getNamingType() {
        return namingType;
    }

    public MethodInvocationDataGathererConfig getNameGathererConfig() {
        return nameGathererConfig;
    }

    public String getFixedName() {
        return fixedName;
    }

    /** What the call's name begins with; none when it has no prefix. */
    public String getNamePrefix() {
        return namePrefix;
    }
}
