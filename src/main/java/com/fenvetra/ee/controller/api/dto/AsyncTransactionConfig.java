package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class AsyncTransactionConfig {
    private String applicationComponentId;
    private AsyncTransactionConfigType configType;
    private String methodDefinition;

    public String getApplicationComponentId() {
        return applicationComponentId;
    }

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public String getMethodDefinition() {
        return methodDefinition;
    }
}
