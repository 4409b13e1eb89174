package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * The request data of a framework's own request object rather than a servlet request: the subclass
 * reads the parts of the request that the accessor cannot, and keeps the request path it resolved.
 */
public abstract class AbstractHttpRequest extends HttpRequestData {
    protected String requestPath;

    public abstract String getFragment();

    public abstract String getParameter(String key);

    public abstract int getContentLength();

    public abstract String getMethod();

    public abstract int getPort();

    @Override
    public void reset() {
        this.requestPath = null;
        super.reset();
    }
}
