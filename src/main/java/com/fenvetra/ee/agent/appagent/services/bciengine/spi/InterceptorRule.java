package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Which classes and which of their methods an interceptor is bound to. This base matches the
 * class by exact name, by a string condition on its name, or by selectors of class, method and
 * arguments; its subclasses widen the class match.
 */
public class InterceptorRule {
    protected final String className;
    protected final StringMatch classMatch;
    protected final BaseInterceptor methodMatcher;
    private final AbstractInstrumentationFilter classSelector;
    private final MethodSelector methodSelector;
    private final ArgumentSelector argumentSelector;

    /** @param methodMatcher the method selector; null selects every method */
    public InterceptorRule(String className, BaseInterceptor methodMatcher) {
        this(TypeNames.normalize(className), null, methodMatcher, null, null, null);
    }

    public InterceptorRule(StringMatch classMatch, BaseInterceptor methodMatcher) {
        this(classMatch.getMatchPattern(), classMatch, methodMatcher, null, null, null);
    }

    /** Selects the methods that all of the selectors accept; a null method matcher accepts every method. */
    public InterceptorRule(AbstractInstrumentationFilter classSelector, MethodSelector methodSelector,
                           ArgumentSelector argumentSelector, BaseInterceptor methodMatcher) {
        this(null, null, methodMatcher, classSelector, methodSelector, argumentSelector);
    }

    private InterceptorRule(String className, StringMatch classMatch, BaseInterceptor methodMatcher,
                            AbstractInstrumentationFilter classSelector, MethodSelector methodSelector,
                            ArgumentSelector argumentSelector) {
        this.className = className;
        this.classMatch = classMatch;
        this.methodMatcher = methodMatcher;
        this.classSelector = classSelector;
        this.methodSelector = methodSelector;
        this.argumentSelector = argumentSelector;
    }

    /** The class name or pattern of the rule; null for a rule of selectors. */
    public String getClassName() {
        return className;
    }

    /** Whether the dotted class name is the rule's class, or meets its condition. */
    public boolean matchesClassName(String name) {
        return classMatch != null ? classMatch.matchString(name) : name.equals(className);
    }

    public boolean matchesClass(ClassEvent event) {
        return classSelector != null ? classSelector.matches(event) : matchesClassName(event.getClassName());
    }

    public boolean matchesMethod(ClassEvent event, MethodDescriptor method) {
        return (methodSelector == null || methodSelector.matches(event, new CallInfo(method)))
                && (argumentSelector == null || argumentSelector.matches(method))
                && (methodMatcher == null || methodMatcher.isInstrumentable(method));
    }
}
