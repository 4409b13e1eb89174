package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** An asynchronous-transaction rule of a business transaction: where it ends, for which tier. */
public class AsyncTransactionConfig {
    private long id;
    private long applicationComponentId;
    private AsyncTransactionConfigType configType;
    private POJOMethodDefinition methodDefinition;

    /** The id that a business transaction's configuration names the rule by. */
    public long getId() {
        return id;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }
}
