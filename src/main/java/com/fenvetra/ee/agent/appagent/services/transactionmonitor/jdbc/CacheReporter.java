package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Reports the sizes of the shared statement cache: the statements with SQL, with batches and
 * with bind values.
 */
class CacheReporter implements Runnable {
    private static final Logger logger = Logger.getLogger(CacheReporter.class.getName());
    private final Map sql;
    private final Map batches;
    private final Map bindValues;

    CacheReporter(Map sql, Map batches, Map bindValues) {
        this.sql = sql;
        this.batches = batches;
        this.bindValues = bindValues;
    }

    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug("JDBC statement cache: " + sql.size() + " statements, " + batches.size() + " batches, "
                    + bindValues.size() + " bind value sets");
        }
    }
}
