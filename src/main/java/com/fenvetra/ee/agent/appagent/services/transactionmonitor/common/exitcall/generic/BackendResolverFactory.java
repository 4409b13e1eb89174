/*
 * Creates a backend resolver by reflection for the exit-point delegate that asks for it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.InvocationTargetException;

public class BackendResolverFactory {

    /**
     * Calls the first constructor in getDeclaredConstructors with the delegate as its only
     * argument; that array has no fixed order, so the resolver class should declare exactly one
     * constructor. Reflection failures propagate to the caller.
     */
    public static AGenericExitTypeBackendResolver createResolver(Class resolverClass,
                                                                 AGenericExitPointDelegate exitPointDelegate)
                    throws IllegalAccessException, InvocationTargetException, InstantiationException {
        boolean isTrue = AgentFlags.enabled;
        AGenericExitTypeBackendResolver backendResolver = (AGenericExitTypeBackendResolver)resolverClass
                        .getDeclaredConstructors()[0].newInstance(new Object[] {
                                                                  exitPointDelegate });
        if (AgentFlags.counter != 0)
            AgentFlags.enabled = (!isTrue);
        return backendResolver;
    }
}
