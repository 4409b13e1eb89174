/*
 * Resolves the service endpoint of an entry point and keeps each thread's stack of endpoint calls
 * balanced. resolve returns null unless an entry-point context is supplied and the delegate is a
 * transaction monitor service whose endpoint config has at least one enabled rule; only then does
 * the shared resolver pick the endpoint. onTransactionStart asks the POJO handler's spec to handle
 * the continuing method, and onTransactionEnd pops the last call started on this thread, so each
 * start needs exactly one end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The service endpoint handler of the detectors: an entry point belongs to the endpoint that the
 * service endpoint rules of its type name; a transaction continued on a thread is a call of the
 * endpoint that the POJO rules give the continuing method.
 */
public class DefaultServiceEndpointFactory implements ServiceEndPointsHandler {

    private final AbstractExitInterceptor resolver = new ServiceEndpointResolver();

    public ServiceEndpointKey resolve(TransactionState state,
                                      com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 transaction,
                                      Object invoked, String className, String methodName, Object[] params, int eventId,
                                      TransactionMonitor services, EntryPointDelegate delegate, EntryPointSpec spec,
                                      MatchPointMatcher matcher,
                                      com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint) {
        // The instanceof test guards the cast below, and it ensures the resolver is only ever
        // given a non-null entry-point context.
        if (entryPoint == null || !(delegate instanceof AbstractTransactionMonitorService)) {
            return null;
        }
        ServiceEndpointConfig config = ((AbstractTransactionMonitorService) delegate).getServiceEndpoints();
        // With no enabled rule no endpoint can match, so the resolver is skipped entirely.
        if (!config.isAnyRuleEnabled()) {
            return null;
        }
        return resolver.resolve(config, entryPoint, matcher, delegate, spec);
    }

    public void onTransactionStart(Object invoked, String className, String methodName, Object[] params, int eventId,
                                   TransactionInfo info, ThreadTransactionContext threadContext, TransactionMonitor services) {
        EntryPointDelegate delegate = TransactionMonitorAgentService.getEntryPointHandler(TransactionEntryPointType.POJO);
        // A missing POJO handler or a missing spec leaves call null, as does a spec that returns
        // no call.
        EntryPointSpec spec = delegate == null ? null : delegate.getSpec();
        ServiceEndpointCall call = spec == null ? null : spec.handleServiceEndpoint(services.getTransactionContext(),
                services.getActiveTransaction(), invoked, className, methodName, params, eventId, services, delegate,
                new MethodInvocationContext().forInvocation(invoked, className, methodName, params));
        // When no endpoint call came back, an inactive call with a null key is pushed so that the
        // matching onTransactionEnd pops it rather than an outer call still open on this thread.
        if (call == null) {
            ServiceEndpointCall.start(null, services);
        }
    }

    public void onTransactionEnd(boolean error) {
        ServiceEndpointCall.end(error);
    }
}
