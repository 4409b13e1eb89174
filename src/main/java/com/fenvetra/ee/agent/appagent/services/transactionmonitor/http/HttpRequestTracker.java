package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Keeps the HTTP request of a thread with the transactions that start while it is served.
 */
public final class HttpRequestTracker {

    private HttpRequestTracker() {
    }

    /**
     * Hands the request data of the request context that the thread had before the transaction
     * started on to the transaction's request context, when that one has none of its own.
     */
    public static void onTransactionStarted(TransactionContext4 transaction, TransactionContext3 previousContext) {
        if (previousContext == null || previousContext.getHttpRequestData() == null) {
            return;
        }
        TransactionContext3 requestContext = TransactionMonitorAgentService.getTransactionMonitor().getRequestContext();
        if (requestContext != null && requestContext != previousContext && requestContext.getHttpRequestData() == null) {
            requestContext.setHttpRequestData(previousContext.getHttpRequestData());
        }
    }
}
