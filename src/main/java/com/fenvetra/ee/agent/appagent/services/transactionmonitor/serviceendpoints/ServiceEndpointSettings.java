package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * The settings that the agent service applies to the service endpoint registry, and the weight a
 * transaction must reach before its endpoint is registered.
 */
public interface ServiceEndpointSettings {

    void setMaxPending(int maxRequests);

    void setMinimumWeight(int minimumWeight);

    void setEnabled(boolean enabled);

    boolean meetsMinimumWeight(TransactionContext2 transactionContext);
}
