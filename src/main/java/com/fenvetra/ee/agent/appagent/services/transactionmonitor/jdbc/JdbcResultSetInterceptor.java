/*
 * Reports result-set calls to JdbcTransactionTracker. On entry it asks the tracker to complete
 * tracking for the target object. On exit it either reports the thrown error and ends tracking,
 * or, when the call returned true, only checks exit duration, and otherwise ends tracking. Both
 * hooks return at once while JdbcTransactionTracker.disabled is set. The two should-overrides
 * return true so the end hook is requested along with the return value, which it reads as a
 * Boolean.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;

public class JdbcResultSetInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static final String description;
    private static final String name;

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] args, int operationId) {
        if (JdbcTransactionTracker.disabled) {
            return null;
        }
        JdbcTransactionTracker.completeTracking(target);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] args, Throwable throwable, Object state, int operationId) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        if (JdbcTransactionTracker.disabled) {
            return;
        }
        // With AgentFlags.controlFlag unset, the method returns right after ending tracking with
        // true, so the Boolean cast below is not reached for a failed call.
        if (null != throwable) {
            JdbcTransactionTracker.reportError(target, className, methodName, throwable);
            JdbcTransactionTracker.endTracking(target, true);
            if (controlFlag == 0) return;
        }
        // The return value must be a non-null Boolean: null throws NullPointerException and any
        // other type throws ClassCastException. True only runs the duration check and returns
        // without ending tracking; false ends it with false.
        if (((Boolean)returnValue).booleanValue()) {
            JdbcTransactionTracker.checkExitDuration(target, className, methodName);
            if (controlFlag == 0) return;
        }
        JdbcTransactionTracker.endTracking(target, false);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    static {
        description = decode("".toCharArray());
        name = decode("".toCharArray());
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetInterceptor.ordinal();
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(char[] chars) {
        // Changes the passed array in place and interns the result, so equal decoded strings share
        // one instance.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
