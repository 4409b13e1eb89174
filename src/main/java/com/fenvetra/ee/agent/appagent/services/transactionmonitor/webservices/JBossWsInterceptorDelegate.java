package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Names a call of the JBoss web-service stack from the endpoint that the call is handed to, its
 * first argument (else the invoked object).
 */
class JBossWsInterceptorDelegate implements InterceptorDelegate {

    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        return new EndpointNameSource(params != null && params.length > 0 ? params[0] : invoked);
    }
}
