/*
 * Intercepts prepared-statement calls for the transaction monitor and turns the statement's SQL,
 * bind values and connection tag into properties of a snapshot exit call. At method end it checks
 * whether the current transaction context has an exit call triggered by this call's context, using
 * the pending session when there is no current context. It then lets the base class finish, and
 * only after that clears the bind values held for that context. captureExit and buildProperties
 * both get the SQL through JdbcInterceptors.resolveName and add nothing when it is null. The fixed
 * strings, the logger, the registry id and a shared property pair are built once when the class
 * loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PreparedStatementInterceptor extends AbstractJdbcInterceptor {
    private static final String name = decodeString(toXorChars(""));
    private static final String description = decodeString(toXorChars(""));
    /**
     * This field and the three below it are assigned in the static block, which runs after name
     * and description are initialised.
     */
    private static final Logger log;
    public static final int interceptorId;
    private static final String[] messages;
    /**
     * A single NameValuePair instance is shared as the second entry of every property array built
     * here.
     */
    public static final NameValuePair defaultPair;

    @Override
    public void onMethodEndTracked(Object object, Object context, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int exitPoints) {
        // The exit-call check runs before super.onMethodEndTracked, so it reflects the state at
        // the moment the call ended, not what the base handling leaves behind.
        boolean isExit = false;
        TransactionContext4 current = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
        TransactionContext4 fallback = TransactionMonitorAgentService.getTransactionMonitor().getPendingSession();
        // The current context wins. The pending session is consulted only when there is no current
        // context.
        TransactionContext4 tracker = null != current ? current : fallback;
        if (null != tracker) {
            ExitCall call = tracker.getExitCall();
            if (null != call && call.isTriggeredBy(context)) {
                isExit = true;
            }
        }

        // Base end handling runs for every call, whether or not this call was the triggering exit.
        super.onMethodEndTracked(object, context, className, methodName, params, thrown, returnValue, exitPoints);
        if (isExit) {
            // Bind values are cleared only after super has run, so anything the base handling
            // reads is still present. Clearing is keyed by the call context, not by the statement
            // object.
            JdbcInterceptors.recordError(context);
        }

    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns null, so this class supplies no probe descriptor.
     */
    protected ProbeDescriptor createSqlInfo(Object context, Object[] params, int matchCount) {
        return null;
    }

    @Override
    protected void captureExit(ExitCall detail, Object jdbcObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall snapshotCall) {
        // The SQL is resolved here and then again inside buildProperties.
        String sql = JdbcInterceptors.resolveName(jdbcObject, className);
        if (sql != null) {
            // Bind values go into the snapshot only when raw SQL is enabled and the tracker holds
            // values for this statement.
            if (JdbcMonitorConfig.isRawSqlEnabled()) {
                Object[] bindValues = JdbcInterceptors.getArgs(jdbcObject);
                if (null != bindValues) {
                    snapshotCall.addBindVariables(bindValues);
                }
            }

            snapshotCall.setProperties(this.buildProperties(jdbcObject, className, methodName, params, thrown, returnValue));
            snapshotCall.setDetailString(sql);
        }

    }

    @Override
    protected NameValuePair[] buildProperties(Object jdbcObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue) {
        String sql = JdbcInterceptors.resolveName(jdbcObject, className);
        if (sql != null) {
            String statementType = SqlParser.classifyStatement(sql);
            String urlTag = this.getConnectionUrl(jdbcObject, params, returnValue);
            // The array has 3 entries when a URL tag exists and 2 when it does not, so index 2 is
            // filled only in the larger case.
            NameValuePair[] pairs = new NameValuePair[urlTag != null ? 3 : 2];
            pairs[0] = new NameValuePair(messages[4], statementType);
            pairs[1] = defaultPair;
            if (urlTag != null) {
                pairs[2] = new NameValuePair(messages[2], urlTag);
            }

            // The trace text is built only when trace logging is on, which avoids a StringBuilder
            // on every call otherwise.
            if (log.isTraceEnabled()) {
                StringBuilder buff = new StringBuilder();
                buff.append(messages[3]).append(className).append("").append(methodName).append(messages[5]).append(sql).append(messages[0]).append(messages[1]).append(statementType).append("");
                log.trace(buff.toString());
            }

            return pairs;
        } else {
            // With no known SQL, the library's shared empty array is returned instead of a fresh
            // one.
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 73);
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
                    m = 59;
                    break;
                case 1:
                    m = 34;
                    break;
                case 2:
                    m = 77;
                    break;
                case 3:
                    m = 32;
                    break;
                default:
                    m = 73;
            }
            chars[i] = (char) (c ^ m);
        }

        return (new String(chars)).intern();
    }

    static {
        // The strings go into a local array first and are published to the static field in one
        // assignment.
        String[] aStringArr = new String[8];
        aStringArr[0] = decodeString(toXorChars(""));
        aStringArr[1] = decodeString(toXorChars(""));
        aStringArr[2] = decodeString(toXorChars(""));
        aStringArr[3] = decodeString(toXorChars(""));
        aStringArr[4] = decodeString(toXorChars(""));
        aStringArr[5] = decodeString(toXorChars(""));
        aStringArr[6] = decodeString(toXorChars(""));
        aStringArr[7] = decodeString(toXorChars(""));
        messages = aStringArr;
        log = Logger.getLogger(decodeString(toXorChars("")));
        // The id is the ordinal of an enum constant, so reordering that enum's constants changes
        // it.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementInterceptor.ordinal();
        // This line must stay after messages is assigned, or reading the array fails with a
        // NullPointerException.
        defaultPair = new NameValuePair(messages[6], messages[7]);
    }
}
