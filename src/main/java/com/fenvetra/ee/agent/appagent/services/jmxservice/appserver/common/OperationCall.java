package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * The parsed parameters and signature of an MBean operation that is read as an attribute.
 */
class OperationCall {

    final String[] signature;

    final Object[] params;

    OperationCall(String[] signature, Object[] params) {
        this.signature = signature;
        this.params = params;
    }
}
