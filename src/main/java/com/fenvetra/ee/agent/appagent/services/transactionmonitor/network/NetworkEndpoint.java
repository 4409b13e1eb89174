package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Transaction data that knows the network connection it arrived on.
 */
public interface NetworkEndpoint {
    NetworkTransaction getNetworkTransaction();
}
