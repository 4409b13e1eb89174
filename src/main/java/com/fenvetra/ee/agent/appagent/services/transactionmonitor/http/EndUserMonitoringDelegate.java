package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * An outgoing HTTP call: the exit call with the endpoint that names its backend.
 */
public class EndUserMonitoringDelegate extends ExitCall {
    private final HttpIdentity httpIdentity;

    public EndUserMonitoringDelegate(ExitCallInterceptor interceptor, HttpIdentity httpIdentity) {
        super(interceptor);
        this.httpIdentity = httpIdentity;
        setDetail(httpIdentity.getIdentity());
    }

    public HttpIdentity getHttpIdentity() {
        return httpIdentity;
    }
}
