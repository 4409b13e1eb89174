package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The instrumentation rules of one technology that an entry-point delegate configures, initializes and installs
 * (the RMI rules); nothing calls a member through this type.
 */
public interface TransactionMonitorRules {
}
