package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;

import java.util.Map;

/**
 * What a Play request leaves on its transaction for its response: the request and the
 * request parameters that the response tracking interceptor writes into the response.
 */
public class PlayResponseState implements ExitCallData {

    private final Object request;
    private final Map<String, RequestDetails> params;

    public PlayResponseState(Object request, Map<String, RequestDetails> params) {
        this.request = request;
        this.params = params;
    }

    public Object getRequest() {
        return request;
    }

    public Map<String, RequestDetails> getParams() {
        return params;
    }
}
