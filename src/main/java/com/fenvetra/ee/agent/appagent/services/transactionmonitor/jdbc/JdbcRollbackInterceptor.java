/*
 * Interceptor for JDBC connection rollback. The intercepted object itself is taken as the
 * statement connection. Each captured exit snapshot gets one fixed detail string and a one-entry
 * property array. The id, name, description and property strings are constants built in the static
 * block, and the id is the ordinal of the rollback entry in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcRollbackInterceptor extends BaseJdbcInterceptor
{
    private static final String PROPERTY_KEY;
    public static final String PROPERTY_VALUE;
    public static final String DETAIL_STRING;
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final NameValuePair[] PROPERTIES;
    private static final int INTERCEPTOR_ID;

    @Override
    protected Connection getStatementConnection(Object instance, Object[] parameters, Object returnValue)
            throws SQLException
    {
        // The intercepted instance is cast directly, so this interceptor must only be attached to
        // methods whose target is a Connection; anything else throws ClassCastException.
        return (Connection)instance;
    }

    @Override
    protected void captureExit(ExitCall exitCall, Object obj, String className, String methodName, Object[] parameterValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall)
    {
        // Every snapshot receives the same shared PROPERTIES array instance.
        snapshotExitCall.setDetailString(DETAIL_STRING);
        snapshotExitCall.setProperties(PROPERTIES);
    }

    @Override
    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * PROPERTIES is built only after both the key and the value are decoded, so this order must be
     * kept.
     */
    static
    {
        char[] t1 = "".toCharArray();
        PROPERTY_KEY = decode(t1);
        char[] t2 = "".toCharArray();
        DESCRIPTION = decode(t2);
        char[] t3 = "".toCharArray();
        PROPERTY_VALUE = decode(t3);
        char[] t4 = "".toCharArray();
        NAME = decode(t4);
        char[] t5 = "".toCharArray();
        DETAIL_STRING = decode(t5);
        PROPERTIES = new NameValuePair[]{new NameValuePair(PROPERTY_KEY, PROPERTY_VALUE)};
        // The id depends on the enum's declaration order and changes if entries are reordered.
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCConnectionRollbackInteceptor.ordinal();
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decode(char[] ch) {
        char[] chars = ch;
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 't'
                    : (i % 5 == 1 ? 'h' : (i % 5 == 2 ? 9
                            : (i % 5 == 3 ? 'e' : '_')))));
        }

        String tex = new String(chars).intern();
        return tex;
    }
}
