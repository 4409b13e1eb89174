package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reads the body that a framework's response object holds, for the HTTP error rules.
 */
public interface RequestTracker {
    String readResponseBody(Logger logger, Object httpResponse);
}
