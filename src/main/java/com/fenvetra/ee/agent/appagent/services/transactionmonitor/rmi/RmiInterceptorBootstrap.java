/*
 * Sets up JRMP exit-point tracking by binding JrmpExitPointInterceptor in two separate ways.
 * register places a shared instance in the fast interceptor registry. install builds an
 * instrumentation session with one rule, keyed by interceptorKey, that matches a class name
 * exactly, and applies it. The constants come from decrypt in the static block, so they are ready
 * before either method runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiInterceptorBootstrap {
    public static final String interceptorKey;
    private static final String[] strings;

    static {
        // Holds three entries. Index 0 is the start log message, 1 is the failure suffix, and 2 is
        // the exact class name to match.
        String[] decoded = new String[3];
        interceptorKey = decrypt("");
        decoded[0] = decrypt("");
        decoded[1] = decrypt("");
        decoded[2] = decrypt("");
        strings = decoded;
    }

    public static void register() {
        // Hands over a new instance, so each call to register binds a fresh object.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JrmpExitPointInterceptor());
    }

    public static void install(Logger logger, AgentContext agentContext) {
        logger.info(strings[0]);
        // The session is initialized first, the binding is added next, and apply runs only after
        // the binding exists.
        InstrumentationSession iSession = new InstrumentationSession(logger, agentContext);
        iSession.initialize();
        // EQUALS makes the rule match one class name exactly rather than a pattern.
        StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, strings[2]);
        ClassMatchRule classMatchRule = new ClassMatchRule(interceptorKey, stringMatch);
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule, JrmpExitPointInterceptor.class);
        iSession.addBinding(interceptorBinding);
        try {
            iSession.apply();
        }
        catch (InstrumentationException e) {
            // An apply failure is logged under this class's simple name plus a suffix and is not
            // rethrown, so install returns normally and adds no tracking.
            e.log(logger, RmiInterceptorBootstrap.class.getSimpleName() + strings[1]);
        }
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decrypt(String encoded) {
        // Unlike the interceptors, this has no one-character pre-step. Every character is XORed
        // with 8, 59, 14, 104 or 33 by index mod 5, so index 3 uses 104.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
