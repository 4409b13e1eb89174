/*
 * Each recording method hands its call to the PreparedStatementCache returned by the inherited
 * no-argument getContext().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;

/**
 * The default JDBC interceptor state: each thread keeps its statements' SQL, bind values and
 * batches in its own cache, and every call is recorded.
 */
public class DefaultInterceptorState extends AbstractJdbcContextHolder {

    public DefaultInterceptorState() {
        this(new ObjectPool<PreparedStatementCache>());
    }

    public DefaultInterceptorState(ObjectPool<PreparedStatementCache> pool) {
        super(pool);
    }

    public void recordEvent(Object statement, String sql, boolean prepared) {
        // The prepared flag is ignored here and in recordFlag.
        getContext().put(statement, sql);
    }

    public void recordFlag(Object statement, boolean prepared) {
        getContext().remove(statement);
    }

    public void recordIndexed(Object statement, Integer index, Object value) {
        getContext().setBindValue(statement, index, value);
    }

    public void recordNamed(Object statement, String sql) {
        getContext().addBatch(statement, sql);
    }

    public void recordStart(Object statement) {
        getContext().flushBatch(statement);
    }

    public void recordEnd(Object statement) {
        getContext().removeBatch(statement);
    }

    public void recordError(Object statement) {
        getContext().removeBindValues(statement);
    }

    public String resolveName(Object statement) {
        return getContext().get(statement);
    }

    public Object[] getArgs(Object statement) {
        return getContext().getBindValues(statement);
    }

    /**
     * This overload returns the statement's batch, unlike the no-argument getContext() that the
     * other methods use.
     */
    public SqlStatementStats getContext(Object statement) {
        return getContext().getBatch(statement);
    }

    /**
     * Returning itself means a reload never switches to another state.
     */
    public InterceptorState reload() {
        return this;
    }

    public boolean isActive() {
        return true;
    }

    public void reset() {
        release();
    }

    public void shutdown() {
        // Replaces the instance that JdbcInterceptors hands calls to with a new
        // JdbcObjectRegistry.
        JdbcInterceptors.setInstance(new JdbcObjectRegistry());
    }

    public void attachThread(Thread thread) {
        // Despite the name, this calls unbindThread on the given thread.
        unbindThread(thread);
    }

    public void flush() {
        flushContext();
    }
}
