package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of the XFire stack from the context that the call is handed to, its first argument
 * (else the invoked object).
 */
class XFireInterceptorDelegate implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new WebServiceEndpointInfo(params != null && params.length > 0 ? params[0] : invoked);
    }
}
