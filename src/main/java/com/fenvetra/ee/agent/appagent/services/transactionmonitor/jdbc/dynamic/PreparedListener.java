package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * Hands a prepared statement class whose execute method ran to the rule manager, which binds the
 * prepared statement interceptors on it.
 */
class PreparedListener extends StatementListener {

    PreparedListener(JdbcRuleManager manager) {
        super(manager);
    }

    void classSeen(String className) {
        manager.addPreparedStatementClass(className);
    }
}
