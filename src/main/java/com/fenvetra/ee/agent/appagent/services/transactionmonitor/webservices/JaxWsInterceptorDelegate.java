package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of the JAX-WS reference stack from the request that the call is handed to, its
 * first argument, and the service method, its second.
 */
class JaxWsInterceptorDelegate implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new MethodNameSource(params[0], params[1]);
    }
}
