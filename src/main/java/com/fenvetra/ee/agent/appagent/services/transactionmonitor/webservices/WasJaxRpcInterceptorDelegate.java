package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a JAX-RPC call of the WebSphere stack from the invoked object and the context that the call
 * is handed to, its first argument.
 */
class WasJaxRpcInterceptorDelegate implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new WebServiceEndpointInfo(invoked, params[0]);
    }
}
