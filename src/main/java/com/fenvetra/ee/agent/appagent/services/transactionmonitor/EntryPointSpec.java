package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

/**
 * The detector of one entry-point type, as its interceptors and handler use it: whether an
 * intercepted call starts a business transaction, the name a transient discovery gives it,
 * and the service endpoint the call belongs to.
 */
public interface EntryPointSpec {

    /** Whether the entry point starts a business transaction of this type (a transaction is opened). */
    boolean isEnabled(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint,
                      int eventId, EntryPointDelegate delegate);

    /** As {@link #isEnabled}, for an entry point inside a running transaction: only configured rules count. */
    boolean isNestedEnabled(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint,
                            int eventId, EntryPointDelegate delegate);

    /** The business transaction name that the given definitions give the entry point, or null. */
    String matchTransientBT(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint,
                            int eventId, MatchPointConfigMatcher matcher);

    /** Starts the call of the service endpoint that the entry point belongs to; null when it belongs to none. */
    ServiceEndpointCall handleServiceEndpoint(TransactionContext2 threadContext, TransactionContext4 transaction,
                                              Object invoked, String className, String methodName, Object[] params,
                                              int eventId, TransactionMonitor services, EntryPointDelegate delegate,
                                              com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint);

    /** The handler that ends the service endpoint calls this detector starts. */
    ServiceEndPointsHandler getServiceEndpointTracker();

    /** The business transaction of this type with the given name, found or created. */
    TransactionContext resolveTransaction(String name, DiscoveryNamingConfig namingConfig, boolean forRegistration);
}
