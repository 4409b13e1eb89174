package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The settings that a binding of a method monitor hands its interceptor: the object it targets, whether it
 * is on, and the data gatherer that reads the invocation.
 */
public class InterceptorRules {
    private Object target;
    private boolean enabled;
    private MethodInvocationDataGathererConfig dataGathererConfig;

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    @Override
    public String toString() {
        return "InterceptorRules[target=" + target + ", enabled=" + enabled + ", gatherer=" + dataGathererConfig + "]";
    }
}
