package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the names of a called web service from the objects of the intercepted call.
 */
public interface ReflectiveNameSource {
    String getServiceName();

    String getOperationName();

    String getEndpointName();

    String getNamespace();

    String getPortName();

    String getAddress();
}
