package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Runs every few seconds on the shared statement cache: sizing its maps drops the entries of
 * statements that the application no longer holds.
 */
class BatchFlushTask implements Runnable {
    private final PreparedStatementCache cache;

    BatchFlushTask(PreparedStatementCache cache) {
        this.cache = cache;
    }

    public void run() {
        PreparedStatementCache.sqlMap(cache).size();
        PreparedStatementCache.bindValueMap(cache).size();
        PreparedStatementCache.batchMap(cache).size();
    }
}
