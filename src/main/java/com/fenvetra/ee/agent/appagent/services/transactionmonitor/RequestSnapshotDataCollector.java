package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

import java.util.Map;

/**
 * Collects the data of a snapshot's HTTP request into the snapshot: the request's parameters, each
 * under its name (several values joined by commas). {@link #DEFAULT} collects nothing, for the
 * transactions that are no HTTP request.
 */
public class RequestSnapshotDataCollector {

    public static final RequestSnapshotDataCollector DEFAULT = new RequestSnapshotDataCollector(null, null, null, null, null);
    public static final RequestSnapshotDataCollector defaultInstance = DEFAULT;

    private final HttpRequestData request;

    public RequestSnapshotDataCollector(TransactionMonitor monitor, TransactionContext4 transaction, Object settings,
                                        HttpRequestData request, Object response) {
        this.request = request;
    }

    public void collect(Map<String, String> data) {
        if (request == null || request.getParameterMap() == null) {
            return;
        }
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            data.put(parameter.getKey(), String.join(",", parameter.getValue()));
        }
    }
}
