package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The servlet response's tracker: a servlet response keeps no copy of what it wrote, so there is
 * no body to read, and the error rules use the body recorded for the request, if any.
 */
public class DefaultRequestTracker implements RequestTracker {
    public String readResponseBody(Logger logger, Object httpResponse) {
        return null;
    }
}
