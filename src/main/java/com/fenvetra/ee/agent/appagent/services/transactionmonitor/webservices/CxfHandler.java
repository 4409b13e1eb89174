package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of the CXF stack from the message that the call is handed to, its first argument
 * (else the invoked object): its service, operation and endpoint.
 */
class CxfHandler implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new WebServiceNameSource(params != null && params.length > 0 ? params[0] : invoked);
    }
}
