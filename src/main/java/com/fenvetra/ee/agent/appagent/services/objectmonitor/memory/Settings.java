package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to the factory method of a configured cache: records the cache that the method returns.
 */
public class Settings extends AbstractExitInterceptor {
    protected Object getCache(Object invokedObject, Object returnValue) {
        return returnValue;
    }
}
