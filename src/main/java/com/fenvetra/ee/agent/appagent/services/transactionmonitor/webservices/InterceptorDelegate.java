package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Builds, for one web-service stack, the name source of an intercepted service call.
 */
public interface InterceptorDelegate {
    ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params);
}
