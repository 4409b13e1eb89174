package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * Marks the interceptors that listen to the MongoDB driver's command events.
 */
public interface ExitPointListener {
}
