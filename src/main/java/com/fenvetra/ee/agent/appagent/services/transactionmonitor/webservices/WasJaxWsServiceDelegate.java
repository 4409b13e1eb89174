package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a JAX-WS call of the WebSphere stack from the object that the call is handed to, its first
 * argument (else the invoked object).
 */
class WasJaxWsServiceDelegate implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new WsdlReflectionAccessor(params != null && params.length > 0 ? params[0] : invoked);
    }
}
