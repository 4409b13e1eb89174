package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Takes the data that a bounded queue could not hold, with a message that tells why.
 */
public interface StatsSink {
    void submitData(Object element, String message);
}
