/*
 * Describes a service endpoint by name, with its entry-point type and the rule that matches calls
 * to it.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** A service endpoint: its name, entry-point type and match rule. */
public class ServiceEndpointDefinition {
    private String name;
    private TransactionEntryPointType entryPointType;
    private IMatchPointRule matchPointRule;

    public String getName() {
        return name;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    /**
     * The rule is held through the IMatchPointRule interface, so any implementation of it can be
     * stored here.
     */
    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }
}
