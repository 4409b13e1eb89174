package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Set;

/**
 * Selects the methods whose name is one of the given names.
 */
public class MethodNamesFilter extends BaseInterceptor {
    private final Set<String> methodNames;

    public MethodNamesFilter(Set<String> methodNames) {
        this.methodNames = methodNames;
    }

    public boolean isInstrumentable(MethodDescriptor method) {
        return methodNames.contains(method.getMethodName());
    }
}
