package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;

/**
 * Where the JDBC interceptors keep what they learn about each statement object: its SQL, its bind
 * values and its batches. {@link JdbcInterceptors} hands each call to the current state.
 */
public interface InterceptorState {

    /** Remembers the SQL of a statement object. */
    void recordEvent(Object statement, String sql, boolean prepared);

    /** Forgets all that is kept for a statement object. */
    void recordFlag(Object statement, boolean prepared);

    void recordIndexed(Object statement, Integer index, Object value);

    /** Adds a SQL string to the statement's batch. */
    void recordNamed(Object statement, String sql);

    /** Adds the statement's SQL and current bind values to its batch. */
    void recordStart(Object statement);

    /** Drops the statement's batch once it ran. */
    void recordEnd(Object statement);

    /** Drops the statement's bind values. */
    void recordError(Object statement);

    String resolveName(Object statement);

    Object[] getArgs(Object statement);

    SqlStatementStats getContext(Object statement);

    /** The state to use from now on. */
    InterceptorState reload();

    boolean isActive();

    void reset();

    void shutdown();

    void attachThread(Thread thread);

    void flush();

    ObjectPool<PreparedStatementCache> getPool();
}
