/*
 * An invocation handler for a proxy that forwards each call made on a managed agent's
 * Instrumentation to the host agent's Instrumentation. It logs the method name at debug level
 * first.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the managed agents' calls on the {@link Instrumentation} to the host agent's one.
 */
class InstrumentationHandler implements InvocationHandler {

    private final Instrumentation instrumentation;

    private final Logger logger;

    InstrumentationHandler(Instrumentation instrumentation, Logger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (logger.isDebugEnabled()) {
            logger.debug("Managed agent calls Instrumentation." + method.getName());
        }
        try {
            return method.invoke(instrumentation, args);
        } catch (InvocationTargetException e) {
            // Method.invoke wraps the target's exception in InvocationTargetException. Rethrowing
            // the cause gives the proxy's caller the same exception that a direct call would
            // raise.
            throw e.getCause();
        }
    }
}
