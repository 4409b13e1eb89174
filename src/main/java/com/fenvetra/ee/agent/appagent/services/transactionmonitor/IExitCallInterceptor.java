package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks an interceptor that records the calls a running business transaction makes to a backend.
 */
public interface IExitCallInterceptor {
}
