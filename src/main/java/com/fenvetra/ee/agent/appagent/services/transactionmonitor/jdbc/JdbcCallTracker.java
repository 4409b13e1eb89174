/*
 * Keeps per-statement JDBC tracking data (SQL detail, bind values, batches) in a context taken
 * from AbstractJdbcContextHolder, and each method hands off to one operation on that context. The
 * tracing flag gates only the storing and removing of SQL detail; bind and batch operations run
 * regardless. A lookup that finds nothing triggers a warning, and a shared counter caps these
 * warnings at maxLevel. shutdown replaces the global JdbcInterceptors instance with a fresh
 * JdbcObjectRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcCallTracker extends AbstractJdbcContextHolder {
    /**
     * Counts the missing-context warnings issued. It only goes up, so once it passes maxLevel no
     * more warnings are logged for the life of this tracker.
     */
    private final ConfigurationChangeEvent levelChecker = new ConfigurationChangeEvent();
    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] messages = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
    /**
     * Upper bound on missing-context warnings: the fifth increment still logs, and the sixth does
     * not.
     */
    public static final int maxLevel = 5;

    public JdbcCallTracker(ObjectPool<PreparedStatementCache> cachePool) {
        super(cachePool);
    }

    /**
     * Stores the detail only when tracing. When tracing is false, any existing entry for the
     * object is left as it is.
     */
    public void recordEvent(Object jdbcObject, String aDetail, boolean tracing) {
        if (tracing) {
            this.getContext().put(jdbcObject, aDetail);
        }

    }

    /**
     * Removes the stored detail for the object, and only when tracing.
     */
    public void recordFlag(Object jdbcObject, boolean tracing) {
        if (tracing) {
            this.getContext().remove(jdbcObject);
        }

    }

    /**
     * Returns null when nothing was recorded for the object, possibly after logging a warning.
     */
    public String resolveName(Object jdbcObject) {
        String detail = this.getContext().get(jdbcObject);
        if (null == detail) {
            this.warnMissingContext(jdbcObject);
        }

        return detail;
    }

    public void recordIndexed(Object jdbcObject, Integer bindIndex, Object bindValue) {
        this.getContext().setBindValue(jdbcObject, bindIndex, bindValue);
    }

    /**
     * Drops the bind values held for the object, so a later getArgs gets whatever the context
     * returns for an object it does not know.
     */
    public void recordError(Object jdbcObject) {
        this.getContext().removeBindValues(jdbcObject);
    }

    public Object[] getArgs(Object jdbcObject) {
        return this.getContext().getBindValues(jdbcObject);
    }

    public void recordNamed(Object jdbcObject, String sql) {
        this.getContext().addBatch(jdbcObject, sql);
    }

    public void recordStart(Object jdbcObject) {
        this.getContext().flushBatch(jdbcObject);
    }

    public void recordEnd(Object jdbcObject) {
        this.getContext().removeBatch(jdbcObject);
    }

    /**
     * Overloads the no-argument getContext. Returns this object's batch stats, or null together
     * with a rate-limited warning.
     */
    public SqlStatementStats getContext(Object jdbcObject) {
        SqlStatementStats ctx = this.getContext().getBatch(jdbcObject);
        if (null == ctx) {
            this.warnMissingContext(jdbcObject);
        }

        return ctx;
    }

    public void reset() {
        this.release();
    }

    /**
     * Hands the thread to unbindThread.
     */
    public void attachThread(Thread t) {
        this.unbindThread(t);
    }

    public void flush() {
        this.flushContext();
    }

    /**
     * Each call wraps the holder's contextHolder field in a new DefaultInterceptorState.
     */
    public InterceptorState reload() {
        return new DefaultInterceptorState(this.contextHolder);
    }

    public boolean isActive() {
        // Always reports inactive.
        return false;
    }

    public void shutdown() {
        JdbcInterceptors.setInstance(new JdbcObjectRegistry());
    }

    private void warnMissingContext(Object jdbcObject) {
        // Warnings are skipped entirely while the context reports overflow. The cheap get() check
        // stops further increments once the cap is passed. incrementAndGet settles which message
        // is the last one allowed when threads race. The message joins fixed text pieces with the
        // context size and the object.
        if (!this.getContext().isOverflowed() && this.levelChecker.get() <= maxLevel && this.levelChecker.incrementAndGet() <= maxLevel) {
            log.warn(messages[1] + this.getContext().size() + messages[2] + messages[0] + jdbcObject + "");
        }

    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 47);
        }

        return chars;
    }

    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            char c = chars[i];
            int m;
            switch(i % 5) {
                case 0:
                    m = 15;
                    break;
                case 1:
                    m = 103;
                    break;
                case 2:
                    m = 42;
                    break;
                case 3:
                    m = 10;
                    break;
                default:
                    m = 47;
            }
            chars[i] = (char) (c ^ m);
        }

        return (new String(chars)).intern();
    }
}
