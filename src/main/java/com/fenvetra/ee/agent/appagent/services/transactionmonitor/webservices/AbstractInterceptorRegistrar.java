package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the web-service registrars that bind their interceptors once, when the monitor starts.
 */
public abstract class AbstractInterceptorRegistrar {
    protected final AgentContext context;

    protected AbstractInterceptorRegistrar(AgentContext context) {
        this.context = context;
    }

    public AgentContext getContext() {
        return context;
    }

    protected abstract Logger getLogger();
}
