/*
 * Installs and removes the socket interceptors that the identity resolver uses while it waits to
 * name the agent. Two exact-name class rules go into the agent's rule registry, and four bindings
 * are built: the primary and secondary class patterns, each paired with a listener-style signature
 * and with the shared pair of bind-style signatures. All four bindings are added inside one
 * instrumentation session between begin and commit. The session and the bindings are kept in
 * fields so that uninstall can remove the same four objects, so install must run before uninstall.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

class InterceptorInstaller {

	/**
	 * Assigned last in the static block, after the patterns and signatures exist.
	 */
	private static final Logger logger;
	private static final String primaryPattern;
	private static final String secondaryPattern;
	private static final MethodSignature noArgsRule;
	private static final MethodSignature plainRule;
	private static final MethodSignature argsRule;
	private static final MethodSignature singleArgRule;
	private static final List<MethodSignature> rules;

    /**
     * Stays null if install fails before the session is created, which makes uninstall do nothing.
     */
    private InstrumentationSession scheduler;
    private InterceptorBinding entryPointA;
    private InterceptorBinding entryPointB;
    private InterceptorBinding entryPointC;
    private InterceptorBinding entryPointD;

    /**
     * Filled before the static block runs because Java runs static initializers in source order;
     * moving the block above this array would make it read a null array. Index 0 is a suffix for
     * error reports, and indexes 1 to 7 build the method signatures.
     */
    private static final String[] strings = {
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
    };

	static {
        secondaryPattern = decodeToString(decodeToChars(""));
        primaryPattern = decodeToString(decodeToChars(""));
        // Both no-parameter signatures share the same first value and differ only in the second.
        noArgsRule = new MethodSignature(strings[4], strings[6], new String[] {});
        plainRule = new MethodSignature(strings[4], strings[2], new String[] {});
        // Same first two values as singleArgRule, but with a second parameter type, so the pair
        // covers both parameter lists.
        argsRule = new MethodSignature(strings[3], strings[5], new String[] {
                                                            strings[1],
                                                            strings[7],
                });
        singleArgRule = new MethodSignature(
                strings[3], strings[5], new String[] { strings[1] });
        // Shared by the primary and secondary bind bindings, so each of those bindings matches
        // either parameter list.
        rules = Arrays.asList(new MethodSignature[] {
                                                                                       singleArgRule, argsRule });

        logger = Logger.getLogger(decodeToString(decodeToChars("")));
	}

    // XOR-decodes an obfuscated string constant
    private static String decodeToString(char[] ary) {
        // Each char is XORed with a key chosen by its position modulo 5, so the key cycles every
        // five chars. The array is changed in place and then interned, so equal constants share
        // one String.
        for(int i = 0, n = ary.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 70;
                    break;
            }
            ary[i] ^= key;
        }
        return new String(ary).intern();
    }

    private static char[] decodeToChars(String str) {
        char[] data = str.toCharArray();
        // A one-char string gets one extra XOR here, before the position-keyed pass in
        // decodeToString.
        if (data.length == 1) {
            data[0] ^= 0x46;
        }
        return data;
    }

	/**
	 * Each construction registers a new instance of both interceptor classes with the boot
	 * registry before any binding that names those classes is installed.
	 */
	InterceptorInstaller() {
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketListenerInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketBindInterceptor());
	}

	void install() {
		ClassMatchRule2 primaryObjectClass = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, primaryPattern));
		ClassMatchRule2 secondaryObjectClass = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, secondaryPattern));
		try {
			AgentContext agentContext = (AgentContext) TransactionMonitorAgentService.getInstance().getServiceContext().getService(BciEngineService.class);
			// Both class rules are registered before the ClassMatchRule objects below refer to the
			// same patterns.
			agentContext.getRuleRegistry().addRule(primaryObjectClass);
			agentContext.getRuleRegistry().addRule(secondaryObjectClass);

			ClassMatchRule exitPoint = new ClassMatchRule(primaryPattern, noArgsRule);
			// Primary class, no-parameter signature, listener interceptor.
			entryPointA = new InterceptorBinding(
					exitPoint, SocketListenerInterceptor.class);
			ClassMatchRule entryPointB0 = new ClassMatchRule(
					primaryPattern, rules);
			entryPointB = new InterceptorBinding(
					entryPointB0, SocketBindInterceptor.class);

			ClassMatchRule entryPointC0 = new ClassMatchRule(
					secondaryPattern, plainRule);
			// The secondary class uses plainRule here instead of noArgsRule.
			entryPointC = new InterceptorBinding(
					entryPointC0, SocketListenerInterceptor.class);
			ClassMatchRule entryPointD0 = new ClassMatchRule(
					secondaryPattern, rules);
			entryPointD = new InterceptorBinding(
					entryPointD0, SocketBindInterceptor.class);

			scheduler = new InstrumentationSession(logger, agentContext, true);
			scheduler.begin();
			scheduler.addBinding(entryPointA);
			scheduler.addBinding(entryPointB);
			scheduler.addBinding(entryPointC);
			scheduler.addBinding(entryPointD);
			scheduler.commit();
		} catch (InstrumentationException e) {
			// Only InstrumentationException is caught. Any bindings already assigned to fields
			// stay set, so a later uninstall still tries to remove them.
			e.report(logger, getClass().getSimpleName() + strings[0]);
		}
	}

	void uninstall() {
		// A non-null session means install got at least as far as creating it.
		if (scheduler != null) {
			try {
				scheduler.beginRemoval();
				scheduler.removeBinding(entryPointA);
				scheduler.removeBinding(entryPointB);
				scheduler.removeBinding(entryPointC);
				scheduler.removeBinding(entryPointD);
				scheduler.commit();
			} catch (InstrumentationException e) {
				e.report(logger, getClass().getSimpleName() + strings[0]);
			}
		}
	}
}
