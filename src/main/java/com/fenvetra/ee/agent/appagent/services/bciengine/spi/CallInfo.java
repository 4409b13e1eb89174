package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method of a loading class, as method selectors and call listeners are offered it.
 */
public class CallInfo {
    private final MethodDescriptor method;

    public CallInfo(MethodDescriptor method) {
        this.method = method;
    }

    public MethodDescriptor getMethod() {
        return method;
    }
}
