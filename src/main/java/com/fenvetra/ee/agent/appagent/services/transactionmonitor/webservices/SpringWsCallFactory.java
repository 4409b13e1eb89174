package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of Spring Web Services (before 2.0) from the message context that the call is
 * handed to, its first argument (else the invoked object).
 */
class SpringWsCallFactory implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new ReflectiveNameResolver(params != null && params.length > 0 ? params[0] : invoked);
    }
}
