/*
 * Registers bytecode interception rules for the transaction monitor and builds a matching custom
 * POJO match point. installRules opens primaryInstrumenter and binds entry, receive and exit-point
 * interceptors. Before finishing that session it calls installMatchPoints, which starts and
 * finishes secondaryInstrumenter on its own and binds one receive-entry marker per token of the
 * static interceptSpec. buildPojoDefinition builds a definition once and caches it, using the same
 * interface and method names as the first entry binding. Failures are logged rather than thrown:
 * installRules catches InstrumentationException and installMatchPoints catches any Throwable, so a
 * bad spec does not stop the primary rules from being bound and finished.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorConfigurer {

	private static final Logger logger;
	public static final String methodMatchName;
	public static final String interfaceClassName;
	/**
	 * Two sessions built on the same logger and agent context, so the token-driven bindings are
	 * started and finished apart from the fixed rules.
	 */
	private final InstrumentationSession primaryInstrumenter;
	private final InstrumentationSession secondaryInstrumenter;
	/**
	 * Read by installRules and passed to installMatchPoints; because it is volatile, a value set
	 * by another thread is seen at install time.
	 */
	public static volatile String interceptSpec;
	public static final String matchPointName;
	public static final String implementedInterfaceName;
	public static final String pojoClassName;
	public static final String hookClassName;

	/**
	 * Log messages and match names used below, filled once by the static block: index 0 is the
	 * transaction name, index 1 the display name, index 2 the exit rule's method match, and the
	 * rest are log texts.
	 */
	private static final String[] strings;

	static {
		matchPointName = xorToString(toXorChars(""));
		methodMatchName = xorToString(toXorChars(""));
		pojoClassName = xorToString(toXorChars(""));
		interfaceClassName = xorToString(toXorChars(""));
		hookClassName = xorToString(toXorChars(""));
		implementedInterfaceName = xorToString(toXorChars(""));
		strings = new String[] { xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars(""))
		};
		logger = Logger.getLogger(xorToString(toXorChars("")));
		cachedDefinition = null;
	}
	public TransactionMonitorConfigurer(final AgentContext agentContext) {
		primaryInstrumenter = new InstrumentationSession(logger, agentContext);
		secondaryInstrumenter = new InstrumentationSession(logger, agentContext);
	}

	public void installRules() {
		try {
			logger.info(strings[3]
					);

			// All binds below are made between this start and the finish at the end of the try
			// block.
			primaryInstrumenter.start();
			// The same method name is matched exactly on two class rules, one built from
			// implementedInterfaceName and one from pojoClassName, and both are bound to
			// SpringIntegrationEntryInterceptor.
			final ClassMatchRule3 matchRule3 = new ClassMatchRule3(implementedInterfaceName, new StringMatch(
				StringMatchType.EQUALS, methodMatchName));
			final InterceptorBinding interceptorBinding2 = 
				new InterceptorBinding(matchRule3, SpringIntegrationEntryInterceptor.class);
			primaryInstrumenter.bind(interceptorBinding2);

			final ClassMatchRule4 matchRule4 = new ClassMatchRule4(pojoClassName, new StringMatch(StringMatchType.EQUALS, methodMatchName));
			final InterceptorBinding interceptorBinding3 = new InterceptorBinding(matchRule4, SpringIntegrationEntryInterceptor.class);
			primaryInstrumenter.bind(interceptorBinding3);
			// Runs the whole secondary session while the primary one is still open, so the token
			// bindings are finished before the rules below are bound.
			this.installMatchPoints(interceptSpec);

			final ClassMatchRule3 matchRule41 = new ClassMatchRule3(hookClassName, new StringMatch(
				StringMatchType.EQUALS, interfaceClassName));
			final InterceptorBinding interceptorBinding41 = new InterceptorBinding(matchRule41,
				SpringIntegrationReceiveInterceptor.class
			);
			primaryInstrumenter.bind(interceptorBinding41);

			// The exit-point rule matches on matchPointName and the stored method string, and
			// three more filters are attached to it before it is bound.
			final ClassMatchRule3 matchRule42 = new ClassMatchRule3(matchPointName, new ExclusionFilter2(this, null),
				new StringMatch(StringMatchType.EQUALS, strings[2]));
			matchRule42.addFilter(new NameExclusionRule(this, matchPointName));
			matchRule42.addFilter(new com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatchMethodSelector(new StringMatch(StringMatchType.EQUALS, matchPointName)));
			matchRule42.addFilter(new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS, matchPointName)));
			final InterceptorBinding interceptorBinding42 = new InterceptorBinding(matchRule42,
				CustomExitPointInterceptor.class);
			primaryInstrumenter.bind(interceptorBinding42);

			primaryInstrumenter.finish();
		} catch (final InstrumentationException e) {
			// Reports with the simple class name plus a fixed suffix; if a bind throws, the
			// primary session's finish is skipped.
			e.report(logger, getClass().getSimpleName()
					+ strings[4]
			);
		}
	}

	private static volatile CustomMatchPointDefinition cachedDefinition;

	/**
	 * Creates the definition on the first call and returns the same instance on later calls. Its
	 * rule is enabled, uses IMPLEMENTS_INTERFACE, matches the class on implementedInterfaceName
	 * and has a single method match on methodMatchName, with a POJO entry type for the app agent.
	 */
	public static CustomMatchPointDefinition buildPojoDefinition() {
		// built once and cached
		if (null == cachedDefinition) {
			final POJOMatchRule pojoMatchRule = new POJOMatchRule();
			pojoMatchRule.setEnabled(true);
			pojoMatchRule.setMatchClassType(POJOMatchType.IMPLEMENTS_INTERFACE);
			pojoMatchRule.setDisplayName(strings[1]
			);
			pojoMatchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, implementedInterfaceName));

			final StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, methodMatchName);
			pojoMatchRule.setMethodMatch(new StringMatch[] { methodNameMatch });

			final CustomMatchPointDefinition def = new CustomMatchPointDefinition();
			def.setEntryPointType(TransactionEntryPointType.POJO);
			def.setAgentType(AgentType.APP_AGENT);
			def.setBusinessTransactionName(strings[0]
					);
			def.setMatchPointRule(pojoMatchRule);

			// the definition stays local to this agent
			def.setLocalToAgent();

			cachedDefinition = def;
		}
		return cachedDefinition;
	}

	public void installMatchPoints(final String spec) {
		// The stop flag is sampled once before the loop. When it is set, the loop ends after the
		// first token, so a spec with three tokens binds only the first.
		final int stopFlag = AgentFlags.stopFlag ? 1 : 0;
		try {
			logger.info(strings[7]
					+ spec);
			logger.info(strings[5]
					);
			secondaryInstrumenter.start();
			// A null or blank spec binds nothing, but the secondary session is still started and
			// finished.
			if (StringUtils.hasText(spec)) {
				// each token holds a class name and a method name
				final String[] tokens = StringUtils.splitTokens(spec);
				if (null != tokens && tokens.length > 0) {
					String key, value;
					for (final String token : tokens) {
						final String[] kv = token.split("");
						if (null != kv) {
							key = kv[0];
							value = kv[1];
							final ClassMatchRule matchRule = new ClassMatchRule(key, new StringMatch(StringMatchType.EQUALS,
								value));
							final InterceptorBinding interceptor = new InterceptorBinding(matchRule, SpringIntegrationReceiveEntryMarkerInterceptor.class);
							secondaryInstrumenter.bind(interceptor);
							logger.info(strings[6]
									+ interceptor);
						}
						if (stopFlag != 0) {
							break;
						}
					}
				}
			}
			secondaryInstrumenter.finish();
		} catch (final Throwable t) {
			// Catching Throwable keeps errors from a malformed token inside this method; in that
			// case the secondary session's finish is skipped.
			logger.error(strings[8]
					, t);
		}
	}

    /**
     * Changes only a one-char string, XORing it with 94 before the positional pass; empty and
     * longer strings pass through untouched.
     */
    private static char[] toXorChars(String aString) {
        char[] chars = aString.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 94);
        }
        return chars;
    }

    /**
     * Applies the same five-key positional XOR with this class's own key values, mutating the
     * array and interning the result.
     */
    private static String xorToString(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (chars[i] ^ (char) (
            		i % 5 == 0 ? 74 :
            			i % 5 == 1 ? 122 :
            				i % 5 == 2 ? 104 :
            					i % 5 == 3 ? 119 :
                	94
            ));
        }
        return new String(chars).intern();
    }

}
