package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

/**
 * Finds the service endpoint that an entry point belongs to, by the service endpoint rules of its type.
 */
public interface AbstractExitInterceptor {

    ServiceEndpointKey resolve(ServiceEndpointConfig serviceEndpointConfig, TransactionContext4 txnContext,
                               MatchPointMatcher matchPointMatcher, EntryPointDelegate delegate, EntryPointSpec targetEntryPointSpec);
}
