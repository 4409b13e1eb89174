/*
 * Decides whether an intercepted call starts a monitored transaction and names it, by reading
 * objects held inside the call's first argument through reflection. matchesEntryPoint and
 * discoverName accept the same calls: one or two arguments with a non-null first one. From that
 * argument both read a wrapped object. Matching then takes one entry of a Map field on that object
 * and passes its text to the inherited matchesCorrelationId. Naming returns the text of a
 * different field of the wrapped object. Any missing link, or a ReflectionException2, means no
 * match or the fallback name.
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

public class RabbitMqEnvelopeDetector extends AbstractJmsTransactionDetector {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * One DefaultNameResolver per detector instance, handed to the superclass through
     * getMatchPointMatcher.
     */
    private final MatchPointMatcher matcher = new DefaultNameResolver();

    public RabbitMqEnvelopeDetector(TransactionMonitor ts) {
        super(ts);
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return matcher;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 tc) {
        // The context must be a MethodInvocationContext; the cast is not guarded, so any other
        // implementation throws ClassCastException here.
        Object[] params = ((MethodInvocationContext) tc).getInvocation().getParamValues();
        // Calls with zero or three arguments, or with a null first argument, return false without
        // any reflection.
        if (hasValidParams(params) && params[0] != null) {
            try {
                Object osixchannelObj = params[0];

                Object channelObj = ReflectionUtil.getFieldValue(osixchannelObj, strings[0]);
                // Each reflected step may yield null, and a null anywhere in the chain means no
                // match rather than an exception.
                if (channelObj == null) {
                    return false;
                }
                // The field must hold a java.util.Map; the entry under strings[7] is compared by
                // its toString text.
                Map fields = (Map) ReflectionUtil.getFieldValue(channelObj, strings[9]);
                if (fields == null) {
                    return false;
                }

                Object ex = fields.get(strings[7]);
                if (ex == null) {
                    return false;
                }

                String exchange = ex.toString();
                // The guard keeps the message from being concatenated when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[8] + exchange + strings[6]);
                }
                return matchesCorrelationId(exchange);

            } catch (ReflectionException2 e) {
                // Only reflection failures are caught here; they are logged and fall through to
                // the final false.
                logger.error(strings[10], e);
            }
        }
        return false;
    }

    @Override
    protected String discoverName(TransactionContext4 tc, EntryContext ec) {
        Object[] methodArgs = ((MethodInvocationContext) tc).getInvocation().getParamValues();
        if (hasValidParams(methodArgs) && methodArgs[0] != null) {
            try {
                Object osixchannelObj = methodArgs[0];
                Object channelObj = ReflectionUtil.getFieldValue(osixchannelObj, strings[0]);
                if (channelObj == null) {
                    // Falls back to the same name as the end of the method, so callers always get
                    // a non-null result.
                    return strings[2];
                }
                Object mname = ReflectionUtil.getFieldValue(channelObj, strings[4]);
                if (mname != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[1] + mname + strings[3]);
                    }
                    return mname.toString();
                }
            } catch (ReflectionException2 e) {
                logger.error(strings[5], e);
            }
        }
        return strings[2];
    }

    @Override
    public String resolveNameWithScheme(
            TransactionContext4 tc,
            DiscoveryNamingConfig discovery,
            EntryPointDelegate callingDelegate) {
        // The naming config and delegate are ignored, and discoverName never reads its
        // EntryContext, so passing null is harmless.
        return discoverName(tc, null);
    }

    /**
     * Accepts only one- or two-element arrays; for example length 0 or 3 gives false, and a null
     * array also gives false.
     */
    private boolean hasValidParams(Object[] params) {
        if (params != null) {
            return params.length == 1 || params.length == 2;
        }
        return false;
    }

    /**
     * Texts used by position: strings[0], [4] and [9] as field names, [7] as a map key, [1], [3],
     * [6] and [8] as debug message parts, [5] and [10] as error messages, and [2] as the fallback
     * name.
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
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * Returns the input's characters unchanged unless there is exactly one, which is first XORed
     * with 0x77.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x77;
        }
        return chars;
    }

    // Decodes the XOR-encoded string constants.
    private static String xorDecode(char[] input) {
        // The mask cycles with the position modulo 5; for example index 7 gives 7 % 5 = 2, so mask
        // 7. The array is changed in place and the result interned.
        for (int i = 0, len = input.length; i < len; ++i) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 119;
                    break;
            }
            input[i] ^= mask;
        }
        return new String(input).intern();
    }
}
