/*
 * Extends the base gatherer config with the method to instrument and the array of values to gather
 * from each call; both are reachable only through getters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A data gatherer on a plain Java method. */
public class POJODataGathererConfig extends ADataGathererConfig {
    private POJOMethodDefinition definition;
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }
}
