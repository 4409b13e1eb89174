package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * The hierarchy rule: matches the named class and every class that extends it or implements it.
 */
public class ClassMatchRule3 extends ClassMatchRule {

    public ClassMatchRule3(String className, BaseInterceptor methodMatcher) {
        super(className, methodMatcher);
    }

    public ClassMatchRule3(String className, MethodSignature signature) {
        super(className, signature);
    }

    public ClassMatchRule3(String className, List signatures) {
        super(className, signatures);
    }

    public ClassMatchRule3(String className, String[] methodNames) {
        super(className, methodNames);
    }

    /** The classes of the hierarchy that the class filter accepts too. */
    public ClassMatchRule3(String className, AbstractInstrumentationFilter classFilter, BaseInterceptor methodMatcher) {
        super(className, classFilter, methodMatcher);
    }

    public ClassMatchRule3(String className, AbstractInstrumentationFilter classFilter, StringMatch methodNameMatch) {
        super(className, classFilter, new MethodNameMatch(methodNameMatch));
    }

    public ClassMatchRule3(String className, StringMatch methodNameMatch) {
        super(className, new MethodNameMatch(methodNameMatch));
    }

    /** The rule's class is any class whose dotted name meets the condition. */
    public ClassMatchRule3(StringMatch classMatch, StringMatch methodNameMatch) {
        super(classMatch, new MethodNameMatch(methodNameMatch));
    }

    public ClassMatchRule3(StringMatch classMatch) {
        super(classMatch);
    }

    protected boolean matchesClassOf(ClassEvent event) {
        return super.matchesClassOf(event) || matchesAny(event.getSupertypes());
    }
}
