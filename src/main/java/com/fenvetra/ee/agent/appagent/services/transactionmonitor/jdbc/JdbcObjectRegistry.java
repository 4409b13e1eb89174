package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.util.javaspecific.DepthTracker;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcObjectRegistry implements InterceptorState {

    private static final Logger logger = Logger.getLogger("".intern());
    private final PreparedStatementCache store;
    private final DepthTracker depthTracker = new DepthTracker();
    
    public JdbcObjectRegistry() {
        this(new PreparedStatementCache(true));
    }

    public JdbcObjectRegistry(PreparedStatementCache store) {
        this.store = store;
    }

    public void setObjectName(Object statementHashKey, String objectName, boolean isPreparedStatement) {
        store.put(statementHashKey, objectName);
    }

    public void markObject(Object statementHashKey, boolean isPreparedStatement) {
        store.remove(statementHashKey);
    }

    public String getObjectName(Object statementHashKey) {
        String value = store.get(statementHashKey);
        if(value == null){
            warnIfMissing(statementHashKey);
        }
        return value;

    }

    public void setParameter(Object key, Integer index, Object parameter) {
        store.setBindValue(key, index, parameter);
    }

    public void removeObject(Object key) {
        store.removeBindValues(key);
    }

    public Object[] getParameters(Object key) {
        return store.getBindValues(key);
    }

    public void setSql(Object key, String sql) {
        store.addBatch(key, sql);
    }

    public void reset(Object key) {
        store.flushBatch(key);
    }

    public void release(Object key) {
        store.removeBatch(key);
    }

    public SqlStatementStats getState(Object key) {
        SqlStatementStats statementStats = store.getBatch(key);
        if(statementStats == null){
            warnIfMissing(key);
        }
        return statementStats;

    }

    public InterceptorState asTracker() {
        return this;
    }

    public boolean isEnabled() {
        return true;
    }

    public void onInit() {
    }

    public void clear() {
        store.clear();
    }

    public void bindThread(Thread target) {
    }

    public void onRelease() {
    }
    
    private void warnIfMissing(Object key) {
        if (!store.isOverflowed() && depthTracker.getCurrentDepth() <= 5 && depthTracker.getPeakDepth() <= 5) {
            logger.warn("" + store.size()
                    + "" + key + "");
        }
    }

    public ObjectPool<PreparedStatementCache> getStore() {
        return null;
    }
}
