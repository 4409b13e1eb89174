package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;

/**
 * Resolves the service endpoints of intercepted calls and ends their calls on this thread.
 */
public interface ServiceEndPointsHandler {

    /** The service endpoint that the entry point belongs to, or null. */
    ServiceEndpointKey resolve(TransactionState state,
                               com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 transaction,
                               Object invoked, String className, String methodName, Object[] params, int eventId,
                               TransactionMonitor services, EntryPointDelegate delegate, EntryPointSpec spec,
                               MatchPointMatcher matcher,
                               com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint);

    /** Starts the service endpoint call of a transaction continued on this thread. */
    void onTransactionStart(Object invoked, String className, String methodName, Object[] params, int eventId,
                            TransactionInfo info, ThreadTransactionContext threadContext, TransactionMonitor services);

    /** Ends the last service endpoint call started on this thread. */
    void onTransactionEnd(boolean error);

    default void onMethodEnd(boolean error) {
        onTransactionEnd(error);
    }
}
