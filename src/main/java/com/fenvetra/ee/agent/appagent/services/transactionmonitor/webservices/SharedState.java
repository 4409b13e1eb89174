package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * The Axis stack's delegate: reads the service and operation names of an intercepted Axis call
 * from its message context (the call's first argument) through a WsDetailsLoader.
 */
public class SharedState implements InterceptorDelegate {

    public ReflectiveNameSource createCall(Object invoked, String className, String methodName, Object[] params) {
        WsDetailsLoader loader = new WsDetailsLoader();
        loader.setSource(params != null && params.length > 0 ? params[0] : invoked);
        loader.loadValues();
        return loader;
    }
}
