package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base of the call contexts that read the called service from the intercepted call:
 * the source (URI) stands for the transport URL and the payload for the further detail.
 */
public abstract class AbstractExitCall implements CallContext {
    protected final MethodExecutionEnvironment environment;

    protected AbstractExitCall(MethodExecutionEnvironment environment) {
        this.environment = environment;
    }

    public String getSourceName() {
        return null;
    }

    public String getPayload() {
        return null;
    }

    public String getTransportUrl() {
        return getSourceName();
    }

    public String getPropertyValue() {
        return getPayload();
    }
}
