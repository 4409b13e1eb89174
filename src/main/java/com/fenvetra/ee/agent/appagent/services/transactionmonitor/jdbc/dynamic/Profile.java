package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * Ends the statement discovery of the rule manager when its time limit is up.
 */
class Profile implements Runnable {

    private final JdbcRuleManager manager;

    Profile(JdbcRuleManager manager) {
        this.manager = manager;
    }

    public void run() {
        manager.stopMonitoring();
    }
}
