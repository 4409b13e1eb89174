package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;

import java.util.Map;

/**
 * The exit call of one RabbitMQ publish: the channel it was made on, its exchange and routing key
 * (the first two arguments), and the identifying properties once worked out for it.
 */
public class WebServiceFastInterceptor extends ExitCall {
    private final Object channel;
    private final Object[] params;
    private Map<String, String> cachedProperties;

    public WebServiceFastInterceptor(Object interceptor, Object channel, Object[] params) {
        super(interceptor);
        this.channel = channel;
        this.params = params;
    }

    public Object getChannel() {
        return channel;
    }

    public Object getExchange() {
        return params != null && params.length > 0 ? params[0] : null;
    }

    public Object getRoutingKey() {
        return params != null && params.length > 1 ? params[1] : null;
    }

    public Map<String, String> getCachedProperties() {
        return cachedProperties;
    }

    public void setCachedProperties(Map<String, String> cachedProperties) {
        this.cachedProperties = cachedProperties;
    }
}
