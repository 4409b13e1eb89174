package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * Hands a statement class whose statement method ran to the rule manager, which binds the
 * statement interceptors on it.
 */
class StatementListener {

    protected final JdbcRuleManager manager;

    StatementListener(JdbcRuleManager manager) {
        this.manager = manager;
    }

    void classSeen(String className) {
        manager.addStatementClass(className);
    }
}
