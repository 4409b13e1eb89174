/*
 * Builds bytecode-interception rules for the transaction monitor and registers them. The
 * constructor first binds the OperationCall interceptor class by name in
 * InterceptorClassRegistryBoot, then builds an InterceptorRegistry of two bindings and wraps it in
 * a MatchPointRegistrar together with the class logger and the agent context. start only asks that
 * registrar to register. Both rules are limited to the single class name held in targetKey: one
 * matches by a shared string match and binds OperationCall, and the other uses an
 * InterceptorLoadingHelper as its class selector and binds JRubyHttpCorrelationInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameSetSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JRubyHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BciRegistration {
    private final MatchPointRegistrar transformer;
    private static Logger logger;
    private static final String targetKey;
    private static final String matchValue;
    private static final String[] strings;

    static {
        // The values are decoded into a local array, and strings is assigned only after both
        // entries are filled. The logger is created last.
        String[] values = new String[2];
        targetKey = BciRegistration.decodeString(encodeToChars(""));
        matchValue = BciRegistration.decodeString(encodeToChars(""));
        values[0] = BciRegistration.decodeString(encodeToChars(""));
        values[1] = BciRegistration.decodeString(encodeToChars(""));
        strings = values;
        logger = Logger.getLogger(BciRegistration.decodeString(encodeToChars("")));
    }

    public BciRegistration(AgentContext agentContext) {
        // The count is read before registration, then incremented and written back only when
        // AgentFlags.counter is non-zero. Otherwise the shared count is left as it was.
        int registrationCount = AgentFlags.registrationCount;
        registerInterceptorClasses();
        // The registrar is built once per instance and keeps this registry, so start registers
        // exactly these rules.
        transformer = new MatchPointRegistrar(logger, agentContext, buildRuleSet());
        if (AgentFlags.counter != 0) {
            registrationCount++;
            AgentFlags.registrationCount = registrationCount;
        }
    }

    /**
     * Call this after construction. The rules were fixed when the constructor built the registrar.
     */
    public void start() {
        transformer.register();
    }

    private void registerInterceptorClasses() {
        InterceptorClassRegistryBoot.bindClass(OperationCall.class.getName(), OperationCall.class);
    }

    private InterceptorRegistry buildRuleSet() {
        Set<InterceptorBinding> bindings = new HashSet<>();
        // One StringMatch, built from strings[1] and matchValue, serves as both the class selector
        // and the method selector of the first rule.
        StringMatch methodMatch = new StringMatch(strings[1], matchValue);
        ClassMatchSelector matchPoint = new ClassMatchSelector(methodMatch);
        MethodMatchSelector methodMatcher = new MethodMatchSelector(methodMatch);
        AllInstancesSelector searchOption = new AllInstancesSelector();
        // Only the class named by targetKey is in scope, and all of its instances are selected.
        ClassNameSetSelector scope = new ClassNameSetSelector(Collections.singleton(targetKey));
        InterceptorRule interceptorRule = new InterceptorRule(matchPoint, methodMatcher, searchOption, scope);
        bindings.add(new InterceptorBinding(interceptorRule, OperationCall.class));

        // The helper receives this instance and acts as the class selector of the second rule.
        // DefaultMatcher selects its methods.
        InterceptorLoadingHelper loadingHelper = new InterceptorLoadingHelper(this);
        InterceptorRule loadingHelperRule = new InterceptorRule(loadingHelper, new DefaultMatcher(), new AllInstancesSelector(),
                new ClassNameSetSelector(Collections.singleton(targetKey)));
        bindings.add(new InterceptorBinding(loadingHelperRule, JRubyHttpCorrelationInterceptor.class));
        // The registry carries the name in strings[0] and holds both bindings. Because they are
        // kept in a HashSet, the registration order is not fixed.
        return new InterceptorRegistry(strings[0], bindings);
    }


    // First step of decoding an obfuscated string literal.
    private static char[] encodeToChars(String value) {
        final char[] string = value.toCharArray();
        if (string.length == 1) {
            // The character 'c' is 99, the same value as the default key below.
            string[0] ^= 'c';
        }
        return string;
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decodeString(char[] words) {
        int n = words.length;
        char[] string = words;
        for (int i = 0; i < n; ++i) {
            int key = 0;
            // The key cycles with the position modulo 5: index 5 gives 0 and uses 23, and index 3
            // uses 22.
            switch (i % 5) {
                case 0: {
                    key = 23;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 88;
                    break;
                }
                case 3: {
                    key = 22;
                    break;
                }
                default: {
                    key = 99;
                    break;
                }
            }
            string[i] = (char) (string[i] ^ key);
        }
        return new String(string).intern();
    }
}
