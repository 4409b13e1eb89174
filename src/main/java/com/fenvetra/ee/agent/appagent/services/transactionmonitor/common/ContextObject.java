package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An object that one thread's transaction context keeps by its class, for the interceptors
 * that run on that thread.
 */
public interface ContextObject {
}
