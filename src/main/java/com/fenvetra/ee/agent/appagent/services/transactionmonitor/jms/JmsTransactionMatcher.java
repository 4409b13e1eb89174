/*
 * Decides whether an incoming JMS message starts a matched transaction, and relies on the JMS
 * detector base for transaction types and exit points. Both constructors install a
 * JmsMessageMatcher as the match-point matcher returned to the base class. matchesEntryPoint reads
 * one string property from the message context and passes it to the inherited
 * matchesCorrelationId. A missing property counts as no match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsTransactionMatcher extends AbstractJmsTransactionDetector {
	 private static final Logger logger;
	    /**
	     * Created in each constructor and returned unchanged by getMatchPointMatcher.
	     */
	    private MatchPointMatcher matchPointSource;

	    private static final String[] stringTable = new String[]{decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars(""))};

	    static {
	        logger = Logger.getLogger(decode(toXorChars("")));
	    }

	    public JmsTransactionMatcher(TransactionMonitor services) {
	        super(services);
	        this.matchPointSource = new JmsMessageMatcher();
	    }

	    public JmsTransactionMatcher(TransactionMonitor services, AgentKernel controller) {
	        super(services, controller);
	        this.matchPointSource = new JmsMessageMatcher();
	    }

	    @Override
	    protected MatchPointMatcher getMatchPointMatcher() {
	        return this.matchPointSource;
	    }

	    @Override
	    protected boolean matchesEntryPoint(TransactionContext4 transaction) {
	        // The cast assumes every context passed here is a JmsTransactionContext; any other
	        // TransactionContext4 throws ClassCastException.
	        JmsTransactionContext jmsTransaction = (JmsTransactionContext) transaction;
	        if(logger.isDebugEnabled()) {
	            logger.debug(stringTable[1]);
	        }

	        // Reads the property named by stringTable[2]. A null result short-circuits to false
	        // without calling matchesCorrelationId.
	        String dest = jmsTransaction.getStringProperty(stringTable[2]);
	        if(logger.isDebugEnabled()) {
	            logger.debug(stringTable[0] + dest + "");
	        }

	        return dest != null?this.matchesCorrelationId(dest):false;
	    }

	    private static char[] toXorChars(String s) {
	        // Here the one-character case is XORed with 0x75, unlike the 0x68 used by the other
	        // classes in this package.
	        char[] chars = s.toCharArray();
	        if (chars.length == 1) {
	            chars[0] ^= 0x75;
	        }
	        return chars;
	    }

	    // XOR-decodes an obfuscated string constant
	    private static String decode(char[] chars) {
	        // Each character is XORed with a key chosen by its index modulo 5, so index 8 uses the
	        // case 3 key.
	        for (int i = 0; i < chars.length; i++) {
	            int key;
	            switch (i % 5) {
	                case 0:
	                    key = 123;
	                    break;
	                case 1:
	                    key = 94;
	                    break;
	                case 2:
	                    key = 69;
	                    break;
	                case 3:
	                    key = 86;
	                    break;
	                default:
	                    key = 117;
	                    break;
	            }
	            chars[i] = (char) (chars[i] ^ key);
	        }
	        return new String(chars).intern();
	    }

}
