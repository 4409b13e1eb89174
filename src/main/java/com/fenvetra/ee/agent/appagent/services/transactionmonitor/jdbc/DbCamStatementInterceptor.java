/*
 * Extends the JDBC statement interceptor so that, after a tracked statement method ends, the
 * statement's connection is tagged with the current transaction context. The properties built for
 * the exit call also carry the connection's database parameters. Both steps get the connection
 * through getStatementConnection and pass it to JdbcConnectionTagger; an SQLException there is
 * logged and the superclass behaviour is kept, so a tagging failure never stops normal
 * end-of-method handling. The name, description, log messages and logger category are built once
 * in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

/**
 * Statement interceptor for DBCam integration: tags the statement's connection with the
 * current transaction and adds the connection's parameters to the exit properties.
 */
public class DbCamStatementInterceptor extends JdbcStatementInterceptor {
    private static final String name;
    private static final String description;
    public static final int interceptorId;
    private static final Logger logger;
    /**
     * Index 0 is the message logged when tagging the transaction fails, and index 1 is the message
     * logged when appending database parameters fails.
     */
    private static final String[] strings;
    
    static {
        strings = new String[2];
            description = decodeString(toXorChars(""));
            name = decodeString(toXorChars(""));
            strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        // The id is this enum constant's ordinal in FastInterceptorClassRegistry.Id, so reordering
        // that enum changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationStatementInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    @Override
    public int getInterceptorId() {
        return DbCamStatementInterceptor.interceptorId;
    }

    @Override
    public String getName() {
        return DbCamStatementInterceptor.name;
    }

    @Override
    public String getDescription() {
        return DbCamStatementInterceptor.description;
    }

    @Override
    public void onMethodEndTracked(final Object o, final Object o2, final String s, final String s2, final Object[] array, final Throwable t, final Object retval, final int n) {
        // The flag is read once on entry; when set, AgentFlags.count is incremented after the
        // superclass call has finished.
        final boolean heFlag = AgentFlags.heFlag;
        final TransactionContext4 rootContext = TransactionMonitorAgentService.getTransactionMonitor().getInvocationContext();
        // Tagging happens only when an invocation context is active; otherwise the method goes
        // straight to the superclass handling.
        if (rootContext != null) {
            try {
                // Here the statement connection is taken from the second argument, o2, whereas
                // buildProperties takes it from its first argument.
                JdbcConnectionTagger.tagTransaction(this.getStatementConnection(o2, null, null), rootContext);
            } catch (SQLException ex) {
                logger.error(DbCamStatementInterceptor.strings[0], ex);
            }
        }
        // This runs whether or not a context existed and whether or not tagging succeeded.
        super.onMethodEndTracked(o, o2, s, s2, array, t, retval, n);
        if (heFlag) {
            final int n2;
            AgentFlags.count = (n2 = AgentFlags.count) + 1;
        }
    }

    @Override
    protected NameValuePair[] buildProperties(final Object o, final String s, final String s2, final Object[] array, final Throwable t, final Object o2) {
        // The superclass properties are built first, and on SQLException that unmodified array is
        // returned, so callers always get at least the base properties.
        final NameValuePair[] properties = super.buildProperties(o, s, s2, array, t, o2);
        try {
            return JdbcConnectionTagger.appendDatabaseParams(properties, this.getStatementConnection(o, null, null));
        } catch (SQLException ex) {
            logger.error(DbCamStatementInterceptor.strings[1], ex);
        }
        return properties;
    }

    /**
     * A one-character input has its char XORed with 'H' before decodeString runs; arrays of any
     * other length are returned unchanged.
     */
    private static char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 'H';
        }
        return chars;
    }

    /**
     * Mutates the given array in place, XORing each char with a key chosen by index modulo 5, and
     * returns the interned result.
     */
    private static String decodeString(char[] data) {
        int length;
        int index;
        int key;
        length = data.length;
        for (index = 0; length > index; ++index) {
            switch (index % 5) {
                case 0: {
                    key = 78;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 100;
                    break;
                }
                case 3: {
                    key = 125;
                    break;
                }
                default: {
                    key = 72;
                    break;
                }
            }
            data[index] ^= (char) key;
        }
        return new String(data).intern();
    }
}
