/*
 * Copies a transaction's HTTP request data into its snapshot request through RequestDataCollector.
 * It does nothing when the context, its request data or the snapshot is missing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestDataCollector;

/**
 * Adds the HTTP request of a transaction whose snapshot is taken (a stalled or slow one) to that snapshot.
 */
public final class HttpSnapshotCollector {

    /**
     * Static helper only; never instantiated.
     */
    private HttpSnapshotCollector() {
    }

    public static void collect(TransactionContext4 transaction, TransactionContext3 requestContext) {
        // A null request context counts the same as a context with no request data, so callers may
        // pass null.
        HttpRequestData request = requestContext == null ? null : requestContext.getHttpRequestData();
        SnapshotRequest snapshot = transaction.getSnapshotRequest();
        if (request != null && snapshot != null) {
            RequestDataCollector.collectRequestData(request, snapshot);
        }
    }
}
