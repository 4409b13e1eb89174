/*
 * Sets up business-transaction discovery at servlet entry points by passing the servlet
 * entry-point and transaction types to the base context along with the given rules, names,
 * settings and enabled flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.List;

/**
 * The discovery of business transactions at servlet entry points; nothing locks it in this agent.
 */
public class ServletEntryPointContext extends EntryPointContext {

    /**
     * No code here assigns it, so it keeps Java's default false and isDiscoveryLocked returns
     * false for every instance.
     */
    private boolean discoveryLocked;

    public ServletEntryPointContext(List<IMatchPointRule> matchRules, List<String> entryPointNames,
            TransactionContext4 discoverySettings, boolean discoveryEnabled) {
        super(TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET, matchRules, entryPointNames,
                discoverySettings, discoveryEnabled);
    }

    public boolean isDiscoveryLocked() {
        return discoveryLocked;
    }
}
