package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a JAX-RPC call of the WebLogic stack from the invoked object.
 */
class WlsJaxRpcInterceptorDelegate implements InterceptorDelegate {
    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new WebServiceDataAccessor(invoked);
    }
}
