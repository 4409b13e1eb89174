/*
 * Installs one instrumentation rule that attaches WebServiceExitPointInterceptor to classes
 * matched by exact string equality. The constructor opens an InstrumentationSession on the agent
 * context and binds the interceptor class under its own name. start() then begins the session,
 * adds the single binding and commits it. A commit failure is logged rather than thrown, so the
 * constructor must run before start().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;

public class TransactionMatchRegistrar {

    private static Logger LOG;

	public static final String TRANSACTION_MATCH_NAME;
	public static final String TRANSACTION_MATCH_VALUE;

    private InstrumentationSession interceptorRegistry;

	/**
	 * Suffix appended to the simple class name in the commit-failure log message.
	 */
	private static final String catchSuffix = decodeString(encodeChars(""));

	static {
		TRANSACTION_MATCH_VALUE = decodeString(encodeChars(""));
		TRANSACTION_MATCH_NAME = decodeString(encodeChars(""));
		LOG = Logger.getLogger(decodeString(encodeChars("")));
	}

    public TransactionMatchRegistrar(AgentContext context) {

        interceptorRegistry = new InstrumentationSession(LOG, context);
        // Done in the constructor, so the interceptor class is already bound before start() adds a
        // binding that refers to it.
        InterceptorClassRegistryBoot.bindClass(WebServiceExitPointInterceptor.class.getName(), WebServiceExitPointInterceptor.class);
    }

    public void start() {

        interceptorRegistry.begin();

        // The rule uses TRANSACTION_MATCH_NAME and requires an EQUALS match against
        // TRANSACTION_MATCH_VALUE.
        ClassMatchRule classes = new ClassMatchRule(TRANSACTION_MATCH_NAME, new StringMatch(StringMatchType.EQUALS, TRANSACTION_MATCH_VALUE));
        InterceptorBinding intercept = new InterceptorBinding(classes, WebServiceExitPointInterceptor.class);
        interceptorRegistry.addInterceptor(intercept);
                
        try {
            // On failure the exception is only logged, so start() returns normally even though the
            // binding may not be in effect.
            interceptorRegistry.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + catchSuffix);
        }
   	
    }

	/**
	 * Returns the characters of s; only a one-character input is changed, by XOR with a fixed key,
	 * and empty or longer input passes through as is.
	 */
	private static char[] encodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 98);
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, so the passed array is
	 * overwritten; interning makes equal results share one String instance.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 40 : i % 5 == 1 ? 37 : i % 5 == 2 ? 91 : i % 5 == 3 ? 116 : 98));
		}
		return new String(chars).intern();
	}

}
