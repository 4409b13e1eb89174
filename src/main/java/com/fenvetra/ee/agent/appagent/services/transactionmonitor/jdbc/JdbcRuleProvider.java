package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A source of JDBC instrumentation rules or exit-call registrations.
 */
public interface JdbcRuleProvider {
}
