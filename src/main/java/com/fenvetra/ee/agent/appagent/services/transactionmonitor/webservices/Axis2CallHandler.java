package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of the Axis2 stack from the message context that the call is handed to, its first
 * argument (else the invoked object).
 */
class Axis2CallHandler implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new ReflectiveObjectAccessor(params != null && params.length > 0 ? params[0] : invoked);
    }
}
