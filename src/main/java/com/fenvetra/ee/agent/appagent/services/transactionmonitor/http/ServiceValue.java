package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * A value that the agent writes into a servlet-side object under a name.
 */
public interface ServiceValue {
    Object getValue();
}
