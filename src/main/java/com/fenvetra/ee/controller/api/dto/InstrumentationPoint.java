/*
 * Pairs an instrumented method with the gatherers run at it. The method has both a getter and a
 * setter, but the gatherer array has only a setter and cannot be read back through these methods.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** Where a custom exit point is instrumented, and the data gathered there. */
public class InstrumentationPoint {
    private POJOMethodDefinition methodDefinition;
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    /**
     * Stores the caller's array by reference.
     */
    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig[] dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }
}
