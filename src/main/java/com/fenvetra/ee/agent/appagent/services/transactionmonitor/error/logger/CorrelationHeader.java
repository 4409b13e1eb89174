package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextObject;

/**
 * One thread's mark that a formatted log message waits to be intercepted: the logback
 * message interceptor hands the message on once and clears the mark.
 */
public class CorrelationHeader implements ContextObject {

    private boolean interceptPending;

    public boolean isInterceptPending() {
        return interceptPending;
    }

    public void setInterceptPending(boolean interceptPending) {
        this.interceptPending = interceptPending;
    }
}
