package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * The class-name rule: matches the class of the name, or the classes whose name meets a condition.
 */
public class ClassNameMatcher extends ClassMatchRule {

    public ClassNameMatcher(String className, BaseInterceptor methodMatcher) {
        super(className, methodMatcher);
    }

    public ClassNameMatcher(String className, MethodSignature signature) {
        super(className, signature);
    }

    public ClassNameMatcher(String className, StringMatch methodNameMatch) {
        super(className, methodNameMatch);
    }

    public ClassNameMatcher(StringMatch classMatch, StringMatch methodNameMatch) {
        super(classMatch, methodNameMatch);
    }

    public ClassNameMatcher(StringMatch classMatch) {
        super(classMatch);
    }

    /** Matches the class of the name that the class rule accepts too. */
    public ClassNameMatcher(String className, final ClassMatchRule2 classRule) {
        super(className, new AbstractInstrumentationFilter() {
            public boolean matches(ClassEvent event) {
                return classRule.matchesClass(event);
            }
        }, (BaseInterceptor) null);
    }
}
