package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Which classes and which of their methods an interceptor is bound to. This base matches the
 * class by exact name, or by a string condition on its name; its subclasses widen the class match.
 */
public class InterceptorRule {
    protected final String className;
    protected final StringMatch classMatch;
    protected final BaseInterceptor methodMatcher;

    /** @param methodMatcher the method selector; null selects every method */
    public InterceptorRule(String className, BaseInterceptor methodMatcher) {
        this.className = TypeNames.normalize(className);
        this.classMatch = null;
        this.methodMatcher = methodMatcher;
    }

    public InterceptorRule(StringMatch classMatch, BaseInterceptor methodMatcher) {
        this.className = classMatch.getMatchPattern();
        this.classMatch = classMatch;
        this.methodMatcher = methodMatcher;
    }

    public String getClassName() {
        return className;
    }

    /** Whether the dotted class name is the rule's class, or meets its condition. */
    public boolean matchesClassName(String name) {
        return classMatch != null ? classMatch.matchString(name) : className.equals(name);
    }

    public boolean matchesClass(ClassEvent event) {
        return matchesClassName(event.getClassName());
    }

    public boolean matchesMethod(MethodDescriptor method) {
        return methodMatcher == null || methodMatcher.isInstrumentable(method);
    }
}
