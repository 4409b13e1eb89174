package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * On a connection's prepare methods: remembers the SQL of the prepared statement that they return.
 */
public class PrepareInterceptor extends QueryInterceptor {

    public String getName() {
        return "PrepareInterceptor";
    }

    public String getDescription() {
        return "Records the SQL of prepared statements";
    }

    protected boolean isPrepared() {
        return true;
    }
}
