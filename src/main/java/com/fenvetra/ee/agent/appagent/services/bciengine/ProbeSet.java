package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * The bindings applied at one instrumented method; interceptors find it by the site id that
 * they receive with each call.
 */
public class ProbeSet {
    private final String className;
    private final String methodName;
    private final InterceptorBinding[] bindings;

    public ProbeSet(String className, String methodName, InterceptorBinding[] bindings) {
        this.className = className;
        this.methodName = methodName;
        this.bindings = bindings;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public InterceptorBinding[] getBindings() {
        return bindings;
    }

    public InterceptorBinding[] getInterceptorBindings() {
        return bindings;
    }
}
