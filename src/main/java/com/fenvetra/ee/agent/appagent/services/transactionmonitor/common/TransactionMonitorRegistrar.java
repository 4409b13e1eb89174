package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorRegistrar extends InstrumentationSession {
    private static final Logger logger;
    static final String methodRuleClassName;
    private static final String firstMatchValue;
    private static final String secondMatchValue;
    static final String matchedClassName;
    private static final String classNameRulePattern;
    private static final String receiveRulePattern;
    private static final String classRulePattern;
    private static final String valueRuleName;
    private static final String valueRuleMatch;
    private static final String firstReceiveRuleName;
    private static final String secondReceiveRuleName;
    private static final String receiveRuleMatch;
    private final InstrumentationSession ruleSession;

    public TransactionMonitorRegistrar(AgentContext context) {
        super(logger, context);
        int count = AgentFlags.constructionCount;
        InterceptorClassRegistryBoot.bindClass(WebSocketPathInterceptor.class.getName(), WebSocketPathInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketPathInterceptor.class.getName(), WebSocketPathInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketExitInterceptor.class.getName(), WebSocketExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketExitInterceptor.class.getName(), WebSocketExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketReceiveInterceptor.class.getName(), WebSocketReceiveInterceptor.class);
        this.ruleSession = new InstrumentationSession(logger, context);
        if (AgentFlags.countConstructions != 0) {
            ++count;
            AgentFlags.constructionCount = count;
        }
    }

    public void registerInterceptors() {
        this.registerMethodMatchRules();
        this.registerClassMatchRules();
        this.ruleSession.apply();
    }

    private void registerMethodMatchRules() {
        NameMatcher nameMatcher = new NameMatcher(classNameRulePattern);
        ClassNameMatcher classNameRule = new ClassNameMatcher(matchedClassName, nameMatcher);
        InterceptorBinding binding = new InterceptorBinding(classNameRule, WebSocketPathInterceptor.class);
        this.ruleSession.addBinding(binding);
        nameMatcher = new NameMatcher(classRulePattern);
        ClassMatchRule3 classRule = new ClassMatchRule3(matchedClassName, nameMatcher);
        binding = new InterceptorBinding(classRule, WebSocketPathInterceptor.class);
        this.ruleSession.addBinding(binding);
        ClassMatchRule4 valueRule = new ClassMatchRule4(valueRuleName, new StringMatch(StringMatchType.EQUALS, valueRuleMatch));
        binding = new InterceptorBinding(valueRule, WebSocketPathInterceptor.class);
        this.ruleSession.addBinding(binding);
        ClassMatchRule3 firstMethodRule = new ClassMatchRule3(methodRuleClassName, new StringMatch(StringMatchType.EQUALS, firstMatchValue));
        binding = new InterceptorBinding(firstMethodRule, WebSocketExitInterceptor.class);
        this.ruleSession.addBinding(binding);
        ClassMatchRule3 secondMethodRule = new ClassMatchRule3(methodRuleClassName, new StringMatch(StringMatchType.EQUALS, secondMatchValue));
        binding = new InterceptorBinding(secondMethodRule, WebSocketExitInterceptor.class);
        this.ruleSession.addBinding(binding);
    }

    private void registerClassMatchRules() {
        ClassMatchRule3 firstReceiveRule = new ClassMatchRule3(firstReceiveRuleName, new StringMatch(StringMatchType.EQUALS, receiveRuleMatch));
        InterceptorBinding binding = new InterceptorBinding(firstReceiveRule, WebSocketReceiveInterceptor.class);
        this.ruleSession.addBinding(binding);
        ClassMatchRule3 secondReceiveRule = new ClassMatchRule3(secondReceiveRuleName, new StringMatch(StringMatchType.EQUALS, receiveRuleMatch));
        binding = new InterceptorBinding(secondReceiveRule, WebSocketReceiveInterceptor.class);
        this.ruleSession.addBinding(binding);
        ClassNameMatcher classNameRule = new ClassNameMatcher(matchedClassName, new NameMatcher(receiveRulePattern));
        binding = new InterceptorBinding(classNameRule, WebSocketReceiveInterceptor.class);
        this.ruleSession.addBinding(binding);
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0xF);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-character key
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; length > index; ++index) {
            buffer[index] = (char)(buffer[index] ^ (index % 5 == 4 ? '\u000f' : (index % 5 == 3 ? 'e' : (index % 5 == 2 ? '\u0007' : (index % 5 == 1 ? '@' : 'S')))));
        }
        return new String(buffer).intern();
    }

    static {
        firstReceiveRuleName = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        secondReceiveRuleName = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        receiveRuleMatch = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        methodRuleClassName = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        receiveRulePattern = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        valueRuleMatch = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        firstMatchValue = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        secondMatchValue = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        matchedClassName = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        classNameRulePattern = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        valueRuleName = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        classRulePattern = TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars(""));
        logger = Logger.getLogger(TransactionMonitorRegistrar.decodeString(TransactionMonitorRegistrar.decodeChars("")));
    }
}
