package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** TODO */
public class ServiceEndpointDefinition {
    private TransactionEntryPointType entryPointType;
    private String matchPointRule;

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public String getMatchPointRule() {
        return matchPointRule;
    }
}
