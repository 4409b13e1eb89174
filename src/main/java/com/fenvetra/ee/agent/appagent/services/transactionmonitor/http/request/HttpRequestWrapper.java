package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.List;

/**
 * An HTTP call seen through the framework objects that carry it: its URL, path, method, target
 * host and port, and its headers. A subclass reads them from its framework's objects and is
 * reset for reuse.
 */
public abstract class HttpRequestWrapper {

    public abstract String getUrl();

    public abstract String getRequestPath();

    public abstract String getMethodName();

    public abstract String getPathOnly();

    public abstract String getPath();

    public abstract String getHost2();

    public abstract int getPort2();

    public abstract String getHeader(String headerName);

    public abstract List<String> getHeaderNames();

    public void reset() {
    }
}
