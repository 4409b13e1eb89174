package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** TODO */
public class ServiceEndpointDefinition {
    private TransactionEntryPointType entryPointType;
    private IMatchPointRule matchPointRule;

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }
}
