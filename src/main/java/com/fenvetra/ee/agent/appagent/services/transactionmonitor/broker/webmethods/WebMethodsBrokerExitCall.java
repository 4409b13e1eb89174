package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * An event published to the webMethods broker: the event sent and the broker client that sends it.
 */
public class WebMethodsBrokerExitCall extends ExitCall {

    private final Object event;
    private final Object client;

    public WebMethodsBrokerExitCall(ExitCallInterceptor interceptor, Object event, Object client) {
        super(interceptor);
        this.event = event;
        this.client = client;
    }

    public Object getEvent() {
        return event;
    }

    public Object getClient() {
        return client;
    }
}
