package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.ArrayDeque;

/**
 * A thread's free {@link JdbcExitRecord}s, reused from one result to the next.
 */
public class JdbcExitRecordPool {
    private final ArrayDeque<JdbcExitRecord> free = new ArrayDeque<JdbcExitRecord>();

    /** A cleared record whose clock starts now. */
    public JdbcExitRecord acquire() {
        JdbcExitRecord record = free.poll();
        if (record == null) {
            record = new JdbcExitRecord();
        }
        record.start();
        return record;
    }

    public void release(JdbcExitRecord record) {
        if (free.size() < JdbcExecutionContext.maxEntries) {
            free.push(record);
        }
    }
}
