package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.List;

/**
 * The request data of a service call that arrives over a transport of its own: the subclass reads
 * the host and the request's properties from the transport's request object, and keeps the object
 * that handles the call (its context).
 */
public abstract class AbstractRequestInfo extends HttpRequestData {
    protected Object context;

    public abstract String getContextSimpleName();

    public abstract String getContextClassName();

    public abstract String getHost();

    public abstract String getProperty(String name);

    public abstract List<String> getPropertyNames();

    @Override
    public void reset() {
        this.context = null;
        super.reset();
    }
}
