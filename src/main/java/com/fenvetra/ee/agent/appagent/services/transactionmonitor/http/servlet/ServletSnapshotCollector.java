package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/**
 * Adds the parameters of a servlet request to the snapshot of its transaction, each under its name.
 */
class ServletSnapshotCollector {

    private ServletSnapshotCollector() {
    }

    static void collect(HttpRequestData request, SnapshotRequest snapshot) {
        Map<String, String[]> parameters = request.getParameterMap();
        if (parameters == null) {
            return;
        }
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            snapshot.addData(parameter.getKey(), StringUtils.join(parameter.getValue()));
        }
    }
}
