/*
 * Joins a gatherer config, which says which value of a method invocation to read, with the string
 * match applied to that value; both stay null until their setters are called.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A condition on data gathered from a method invocation. */
public class MethodInvocationDataMatchCondition {
    private StringMatch match;
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    public StringMatch getMatch() {
        return match;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }
}
