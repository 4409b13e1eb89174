package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Where the GUID tracker class is loaded from.
 */
public enum ClassLoaderStrategy {
    /** the class loader of the instrumented object */
    INVOKED_CLASSLOADER,
    /** the thread's context class loader */
    APP_CONTEXT_THEN_INVOKED_CLASSLOADER
}
