package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * The request data of a wrapped framework request: the URI it was wrapped with and its URL,
 * read once.
 */
public abstract class AbstractRequestWrapper extends HttpRequestData implements RequestWrapper {

    protected String uri;
    protected String requestUrl;

    protected AbstractRequestWrapper(HttpRequestAccessor accessor, TransactionMonitor services) {
        super(accessor, services);
    }
}
