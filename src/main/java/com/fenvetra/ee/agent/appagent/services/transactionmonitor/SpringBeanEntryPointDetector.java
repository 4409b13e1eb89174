/*
 * Discovers Spring bean business transactions. It reports SPRING_BEAN as both the transaction type
 * and the entry-point type, gives the base discovery a SpringBeanTransactionMatcher, and treats a
 * call as an entry point only when the shared CorrelationContextHolder currently holds a
 * correlation id that the base class accepts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringBeanEntryPointDetector extends BaseTransactionDiscovery {

    private static final Logger logger;
    /**
     * One matcher is created per detector, and the same instance is returned on every call to
     * getMatchPointMatcher.
     */
    private MatchPointMatcher collector = new SpringBeanTransactionMatcher();
    private static final String[] strings = {decodeString(encodeToChars("")),
            decodeString(encodeToChars("")),
            decodeString(encodeToChars(""))};

    static {
        logger = Logger.getLogger(decodeString(encodeToChars("")));
    }

    public SpringBeanEntryPointDetector(TransactionMonitor services) {
        super(services);
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.SPRING_BEAN;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return collector;
    }

    /**
     * Without a correlation id the answer is false without consulting the matcher. With one, the
     * decision passes to matchesCorrelationId in the base class.
     */
    @Override
    protected boolean matchesEntryPoint(TransactionContext4 context) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[2]);
        }
        // The id comes from the singleton CorrelationContextHolder, not from the passed context.
        final String correlationId = CorrelationContextHolder.getInstance().getCorrelationId();
        if (correlationId != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + correlationId + "");
            }
            return matchesCorrelationId(correlationId);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1]);
            }
            return false;
        }
    }


    // First step of decoding an obfuscated string literal.
    private static char[] encodeToChars(String value) {
        final char[] string = value.toCharArray();
        if (string.length == 1) {
            // A one-character input is XORed with 112, the same value as the default key below.
            string[0] ^= 112;
        }
        return string;
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decodeString(char[] words) {
        int n = words.length;
        char[] string = words;
        for (int i = 0; i < n; ++i) {
            int key = 0;
            // The key cycles with the position modulo 5: index 3 uses 100, and index 4 falls to
            // the default of 112.
            switch (i % 5) {
                case 0: {
                    key = 4;
                    break;
                }
                case 1: {
                    key = 77;
                    break;
                }
                case 2: {
                    key = 54;
                    break;
                }
                case 3: {
                    key = 100;
                    break;
                }
                default: {
                    key = 112;
                    break;
                }
            }
            string[i] = (char) (string[i] ^ key);
        }
        return new String(string).intern();
    }
}
