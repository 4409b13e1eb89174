package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The name under which one information-point counter is reported.
 */
class CounterDescriptor {

    final String typeName;

    CounterDescriptor(String typeName) {
        this.typeName = typeName;
    }
}
