/*
 * Installs an interceptor for a target class at runtime. The constructor binds a
 * ShutdownAgentInterceptor instance in the fast interceptor registry. install then registers an
 * exact class match and commits one binding of that interceptor class to two method names. All
 * names and the logger's name are decoded into static fields when the class loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Installs the kernel's own interceptor, which tells the agent that the application shuts down,
 * once the instrumentation service has started.
 */
public class InstrumentationBridge {
    /**
     * The static block fills all five fields before any instance exists, so the constructor and
     * install can always read them.
     */
    private static final Logger logger;
    private static final String targetClassName;
    private static final String firstMethodName;
    private static final String secondMethodName;
    private static final String errorSuffix;

    static {
        errorSuffix = decodeString(decodeChars(""));
        secondMethodName = decodeString(decodeChars(""));
        targetClassName = decodeString(decodeChars(""));
        firstMethodName = decodeString(decodeChars(""));
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    public InstrumentationBridge() {
        // The instance is bound at construction, so the interceptor exists before install attaches
        // a rule that names its class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ShutdownAgentInterceptor());
    }

    public void install(AgentContext agentContext) {
        // The class match is registered before the rule is built, and it compares the full class
        // name for equality.
        ClassMatchRule2 classMatch = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, targetClassName));
        InstrumentationSession instrumentationSession;

        try {
            agentContext.getClassMatchRegistry().register(classMatch);
            Set<String> methodConstraint = new HashSet<String>();
            methodConstraint.add(firstMethodName);
            methodConstraint.add(secondMethodName);
            // The class hook takes the name as stored, while the method selector compares it in
            // dotted form. The filter limits interception to the two method names; if the two
            // names are equal, the set holds only one.
            InterceptorRule targetedRule = new InterceptorRule(new ClassNameHook(targetClassName),
                    new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS,
                            targetClassName.replace('/', '.'))),
                    new AllInstancesSelector(),
                    new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNamesFilter(methodConstraint));
            InterceptorBinding binding = new InterceptorBinding(targetedRule, ShutdownAgentInterceptor.class);
            // The binding is applied only between begin and commit, so these steps must stay in
            // this order.
            instrumentationSession = new InstrumentationSession(logger, agentContext, true);
            instrumentationSession.begin();
            instrumentationSession.addBinding(binding);
            instrumentationSession.commit();
        } catch (InstrumentationException e) {
            // Any instrumentation failure is logged with the class's simple name plus the suffix,
            // and install returns without rethrowing.
            e.log(logger, getClass().getSimpleName() + errorSuffix);
        }
    }

    // first step of the string literal decoding
    private static char[] decodeChars(String encodedLabel) {
        // toCharArray returns a new array, so changing it in place touches nothing the caller
        // holds.
        char[] arr = encodedLabel.toCharArray();
        // Only one-character input is XORed here; empty or longer input passes unchanged to
        // decodeString.
        if (arr.length == 1) {
            arr[0] ^= 0x49;
        }
        return arr;
    }

    // XORs each char with a five-value repeating key
    private static String decodeString(char[] arr) {
        int len = arr.length;
        for (int i = 0; len > i; i++) {
            char ch = arr[i];
            char key;
            // The key depends on the index modulo 5, so positions 0, 5 and 10 share a key, and
            // positions 4 and 9 take the default branch.
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 73;
            }
            // XOR with the same key is its own inverse, and the cast keeps each result within one
            // char.
            arr[i] = (char) (ch ^ key);
        }
        // intern returns the pooled instance, so equal decoded names share one String.
        return new String(arr).intern();
    }
}
