package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.HTTPRequestData;
import appdynamics.pb.PHPAgentProtobufs.Snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotDataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionCompletionHandler;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;
import java.util.Map;

/**
 * The HTTP request data of a snapshot that an agent of another language took: its parameters, headers,
 * session entries, method and response code, collected into the snapshot as the request data of a
 * servlet's snapshot is.
 */
public class ServletEUMInterceptor extends RequestSnapshotDataCollector implements MatchPoint {
    private final List<NameValuePair> requestData;

    public ServletEUMInterceptor(AgentProxyService service, TransactionCompletionHandler completionHandler, Snapshot snapshot,
                                 String url, String sessionID, HTTPRequestData httpRequestData, List<NameValuePair> requestData) {
        super(null, null, null, null, null);
        this.requestData = requestData;
    }

    @Override
    public void collect(Map<String, String> data) {
        for (NameValuePair pair : requestData) {
            data.put(pair.getName(), pair.getValue());
        }
    }
}
