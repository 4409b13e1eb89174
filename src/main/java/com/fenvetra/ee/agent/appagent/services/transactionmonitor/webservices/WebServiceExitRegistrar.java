/*
 * Installs instrumentation for web-service exit calls and HTTP correlation. The constructor
 * creates an InstrumentationSession and binds WebServiceExitPoint2 and
 * Oc4jHttpCorrelationInterceptor in the boot registry under their own class names. register() then
 * starts the session, adds one binding per interceptor, each matching a class by an exact method
 * name, and applies them. Construction must precede register(), and an InstrumentationException is
 * only logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceExitRegistrar {
    private static final Logger logger;
    /**
     * Public and assigned in the static block, so other classes read the decoded class name once
     * this class is initialised.
     */
    public static final String correlationClass;
    private static final String fbTargetClass;
    private static final String fbTargetMethod;
    private static final String correlationMethod;
    private final InstrumentationSession session;
    /**
     * Appended to this class's simple name when an instrumentation failure is logged.
     */
    private static final String errorSuffix;

    static {
        errorSuffix = decodeString(toChars(""));
        correlationMethod = decodeString(toChars(""));
        fbTargetClass = decodeString(toChars(""));
        correlationClass = decodeString(toChars(""));
        fbTargetMethod = decodeString(toChars(""));
        logger = Logger.getLogger(decodeString(toChars("")));
    }

    public WebServiceExitRegistrar(AgentContext agentcontext) {
        // passCount is read on entry and written back incremented only when tickCount is non-zero;
        // nothing else here depends on it.
        int flowCount = AgentFlags.passCount;
        session = new InstrumentationSession(logger, agentcontext);
        InterceptorClassRegistryBoot.bindClass(WebServiceExitPoint2.class.getName(), WebServiceExitPoint2.class);
        InterceptorClassRegistryBoot.bindClass(Oc4jHttpCorrelationInterceptor.class.getName(), Oc4jHttpCorrelationInterceptor.class);
        if (AgentFlags.tickCount != 0) {
            flowCount++;
            AgentFlags.passCount = flowCount;
        }
    }

    public void register() {
        try {
            session.start();
            // Exact-name rule routing the matched method to WebServiceExitPoint2.
            ClassMatchRule toLoad = new ClassMatchRule(fbTargetClass, new StringMatch(StringMatchType.EQUALS, fbTargetMethod));
            InterceptorBinding pb = new InterceptorBinding(toLoad, WebServiceExitPoint2.class);
            session.addBinding(pb);
            // Second exact-name rule routing the correlation method to
            // Oc4jHttpCorrelationInterceptor.
            ClassMatchRule matchClass = new ClassMatchRule(correlationClass, new StringMatch(StringMatchType.EQUALS, correlationMethod));
            InterceptorBinding registration = new InterceptorBinding(matchClass, Oc4jHttpCorrelationInterceptor.class);
            session.addBinding(registration);
            // Bindings take effect only here; if an earlier step throws, apply() is skipped and
            // the exception is logged.
            session.apply();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + errorSuffix);
        }

    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR; longer inputs reach decodeString
        // unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 113);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        int length = chars.length;

        // Overwrites the caller's array in place, with a key picked by index modulo 5.
        for (int i = 0; length > i; ++i) {
            char[] target = chars;
            int index = i;
            char current = chars[i];
            byte key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 113;
            }

            target[index] = (char) (current ^ key);
        }

        // Interning makes every decode of the same text return one shared String instance.
        return (new String(chars)).intern();
    }
}
