package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * What a web-service exit call knows of the called service: its name, its transport URL,
 * its operation and one further detail.
 */
public interface CallContext {
    String getServiceName();

    String getTransportUrl();

    String getOperationName();

    String getPropertyValue();

    default String getEndpoint() {
        return getTransportUrl();
    }

    default String getIdentityOptionValue() {
        return getOperationName();
    }

    default String getAdditionalValue() {
        return getPropertyValue();
    }
}
