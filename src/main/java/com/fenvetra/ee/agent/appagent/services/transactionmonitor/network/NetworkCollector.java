package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records network transactions into a buffer.
 */
public interface NetworkCollector {
    NetworkBuffer getBuffer();
}
