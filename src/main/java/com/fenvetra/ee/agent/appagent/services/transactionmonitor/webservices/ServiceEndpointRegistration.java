/*
 * Turns an intercepted web-service call into a WEB business transaction with a WEB_SERVICE entry
 * point. It supplies no match-point matcher and matches no entry point itself. It only adds to
 * naming: discoverName keeps whatever name the base discovery finds. Failing that, it builds a
 * name from the call's details when discovery is enabled for the entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The detector of web-service entry points: a service call that its stack's handler resolved
 * becomes a business transaction named by the discovery's naming scheme, else by its service and
 * operation.
 */
public class ServiceEndpointRegistration extends BaseTransactionDiscovery {
    private final WebServicePropertyHolder properties;

    public ServiceEndpointRegistration(TransactionMonitor services, WebServicePropertyHolder properties) {
        super(services);
        this.properties = properties;
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.WEB;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 transactionContext) {
        return false;
    }

    @Override
    protected String discoverName(TransactionContext4 transactionContext, EntryContext entryContext) {
        // The base discovery's name wins, and only a null from it lets the fallback below run.
        String name = super.discoverName(transactionContext, entryContext);
        // The fallback needs all three conditions: no name yet, a context that carries call
        // details, and discovery enabled for this entry. Otherwise the base result, possibly null,
        // is returned unchanged.
        if (name == null && transactionContext instanceof ExitCallDetails && isDiscoveryEnabled(entryContext)) {
            ExitCallDetails details = (ExitCallDetails) transactionContext;
            // Joins identifier and type with a dot, e.g. identifier OrderService and type
            // placeOrder give OrderService.placeOrder.
            name = details.getIdentifier() + "." + details.getType();
        }
        return name;
    }
}
