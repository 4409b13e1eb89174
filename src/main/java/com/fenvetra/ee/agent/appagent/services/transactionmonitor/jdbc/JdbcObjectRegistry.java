/*
 * Adapter that forwards statement names, positional bind values and batch statistics to one
 * PreparedStatementCache, all keyed by a caller-supplied statement key. Lookups that miss emit a
 * capped warning. The lifecycle methods do nothing except shutdown, which empties the cache, and
 * reload, which returns this same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcObjectRegistry implements InterceptorState {

    private static final Logger logger = Logger.getLogger("".intern());
    private final PreparedStatementCache store;
    private final ConfigurationChangeEvent depthTracker = new ConfigurationChangeEvent();
    
    public JdbcObjectRegistry() {
        this(new PreparedStatementCache(true));
    }

    public JdbcObjectRegistry(PreparedStatementCache store) {
        this.store = store;
    }

    public void recordEvent(Object statementHashKey, String objectName, boolean isPreparedStatement) {
        store.put(statementHashKey, objectName);
    }

    /**
     * Removes the name stored by recordEvent, so a later resolveName for this key returns null and
     * may warn.
     */
    public void recordFlag(Object statementHashKey, boolean isPreparedStatement) {
        store.remove(statementHashKey);
    }

    public String resolveName(Object statementHashKey) {
        String value = store.get(statementHashKey);
        if(value == null){
            warnIfMissing(statementHashKey);
        }
        return value;

    }

    /**
     * Bind values are held in the cache per key and index; recordError clears all of them for the
     * key, and getArgs reads them back as an array.
     */
    public void recordIndexed(Object key, Integer index, Object parameter) {
        store.setBindValue(key, index, parameter);
    }

    public void recordError(Object key) {
        store.removeBindValues(key);
    }

    public Object[] getArgs(Object key) {
        return store.getBindValues(key);
    }

    public void recordNamed(Object key, String sql) {
        store.addBatch(key, sql);
    }

    public void recordStart(Object key) {
        store.flushBatch(key);
    }

    public void recordEnd(Object key) {
        store.removeBatch(key);
    }

    public SqlStatementStats getContext(Object key) {
        SqlStatementStats statementStats = store.getBatch(key);
        if(statementStats == null){
            warnIfMissing(key);
        }
        return statementStats;

    }

    public InterceptorState reload() {
        return this;
    }

    public boolean isActive() {
        return true;
    }

    public void reset() {
    }

    public void shutdown() {
        store.clear();
    }

    public void attachThread(Thread target) {
    }

    public void flush() {
    }
    
    private void warnIfMissing(Object key) {
        // Logs only while the cache is not overflowed and the counter, once incremented, is still
        // 5 or less. Checking get() first stops the counter from climbing further once the cap has
        // been passed.
        if (!store.isOverflowed() && depthTracker.get() <= 5 && depthTracker.incrementAndGet() <= 5) {
            logger.warn("" + store.size()
                    + "" + key + "");
        }
    }

    public ObjectPool<PreparedStatementCache> getPool() {
        return null;
    }
}
