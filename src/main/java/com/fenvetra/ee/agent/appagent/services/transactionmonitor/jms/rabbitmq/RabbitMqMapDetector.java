/*
 * Decides whether an intercepted four-argument call starts a monitored transaction and names it,
 * using reflection on two of its arguments. Matching reads a Map field from the third argument and
 * passes the text of one entry to the inherited matchesCorrelationId. Naming returns the text of a
 * field read from the second argument. Missing values, or a ReflectionException2, mean no match or
 * the fallback name strings[6]. resolveNameWithScheme simply reuses discoverName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AbstractJmsTransactionDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.DefaultNameResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RabbitMqMapDetector extends AbstractJmsTransactionDetector {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * One DefaultNameResolver per detector, returned by getMatchPointMatcher.
     */
    private final MatchPointMatcher matcher = new DefaultNameResolver();

    public RabbitMqMapDetector(TransactionMonitor ts) {
        super(ts);
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return matcher;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 tc) {
        Object[] params = ((MethodInvocationContext) tc).getInvocation().getParamValues();
        // Only calls with exactly four arguments and a non-null third one are examined; a
        // three-argument call returns false at once. The array itself is dereferenced without a
        // null check.
        if (params.length == 4 && params[2] != null) {
            try {
                Object delegate = params[2];
                // The field must hold a java.util.Map; a null map or a missing entry under
                // strings[1] means no match.
                Map fields = (Map) ReflectionUtil.getFieldValue(delegate, strings[2]);
                if (fields == null) {
                    return false;
                }

                Object ex = fields.get(strings[1]);
                if (ex == null) {
                    return false;
                }

                String exchange = ex.toString();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[4] + exchange + strings[3]);
                }
                // The entry's text decides the match through the inherited correlation check.
                return matchesCorrelationId(exchange);

            } catch (ReflectionException2 e) {
                // Reflection failures are logged and fall through to false.
                logger.error(strings[0], e);
            }
        }
        return false;
    }

    @Override
    protected String discoverName(TransactionContext4 tc, EntryContext ec) {
        Object[] methodArgs = ((MethodInvocationContext) tc).getInvocation().getParamValues();
        // Here the second argument is read, not the third one used for matching; its field under
        // strings[9] supplies the name.
        if (methodArgs.length == 4 && methodArgs[1] != null) {
            try {
                Object routingKey = methodArgs[1];
                Object mname = ReflectionUtil.getFieldValue(routingKey, strings[9]);
                if (mname != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[7] + mname + strings[5]);
                    }
                    return mname.toString();
                }
            } catch (ReflectionException2 e) {
                logger.error(strings[8], e);
            }
        }
        // Reached when the argument count differs, the second argument or its field is null, or
        // reflection fails.
        return strings[6];
    }

    @Override
    public String resolveNameWithScheme(
            TransactionContext4 tc,
            DiscoveryNamingConfig discovery,
            EntryPointDelegate callingDelegate) {
        // Ignores the naming config; discoverName never reads its EntryContext, so null is passed.
        return discoverName(tc, null);
    }

    /**
     * strings[2] and [9] are field names, [1] a map key, [3], [4], [5] and [7] debug message
     * parts, [0] and [8] error messages, [6] the fallback name.
     */
    private static final String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * A single-character input is XORed with 0x33 first; longer inputs are returned unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    // Decodes the XOR-encoded string constants.
    private static String xorDecode(char[] input) {
        // The mask cycles with the position modulo 5; for example index 9 gives 9 % 5 = 4, the
        // default mask 51.
        for (int i = 0, len = input.length; i < len; ++i) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 51;
                    break;
            }
            input[i] ^= mask;
        }
        return new String(input).intern();
    }
}
