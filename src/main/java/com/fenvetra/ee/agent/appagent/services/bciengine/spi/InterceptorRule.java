package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which classes and which of their methods an interceptor is bound to. This base matches the
 * class by exact name, by a string condition on its name, or by selectors of class, method and
 * arguments; its subclasses widen the class match.
 */
public class InterceptorRule implements Cloneable {
    protected final String className;
    protected final StringMatch classMatch;
    protected BaseInterceptor methodMatcher;
    private AbstractInstrumentationFilter classSelector;
    private final MethodSelector methodSelector;
    private final ArgumentSelector argumentSelector;
    private final List<MethodSelector> filters = new CopyOnWriteArrayList<MethodSelector>();
    private final List<DiscoveryNotifier.Listener> classMatchListeners = new CopyOnWriteArrayList<DiscoveryNotifier.Listener>();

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

    /** The class of the name, or its subtypes in subclasses, that the class selector accepts too. */
    protected InterceptorRule(String className, AbstractInstrumentationFilter classSelector, BaseInterceptor methodMatcher) {
        this(TypeNames.normalize(className), null, methodMatcher, classSelector, null, null);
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
        return (className == null || matchesClassOf(event)) && (classSelector == null || classSelector.matches(event));
    }

    /** Whether the class is the rule's class by name; subclasses widen this to supertypes and annotations. */
    protected boolean matchesClassOf(ClassEvent event) {
        return matchesClassName(event.getClassName());
    }

    public boolean matchesMethod(ClassEvent event, MethodDescriptor method) {
        CallInfo callInfo = new CallInfo(method);
        if ((methodSelector != null && !methodSelector.matches(event, callInfo))
                || (argumentSelector != null && !argumentSelector.matches(method))
                || (methodMatcher != null && !methodMatcher.isInstrumentable(method))) {
            return false;
        }
        for (MethodSelector filter : filters) {
            if (!filter.matches(event, callInfo)) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the method selector; null selects every method. */
    public void setMethodMatcher(BaseInterceptor methodMatcher) {
        this.methodMatcher = methodMatcher;
    }

    /** A further condition that each selected method must meet. */
    public void addFilter(MethodSelector filter) {
        filters.add(filter);
    }

    /** Makes the condition the only further one. */
    public void setFilter(MethodSelector filter) {
        filters.clear();
        filters.add(filter);
    }

    /** The class selector, which a class must meet besides the rule's name; null for none. */
    public AbstractInstrumentationFilter getFilter() {
        return classSelector;
    }

    public void setFilter(AbstractInstrumentationFilter classSelector) {
        this.classSelector = classSelector;
    }

    public void setDefinition(AbstractInstrumentationFilter classSelector) {
        setFilter(classSelector);
    }

    /** A copy whose class selector can be replaced on its own; the method conditions are shared. */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** A rule of selectors that are added one by one; without any it selects every method of every class. */
    protected InterceptorRule() {
        this(null, null, null, null, null, null);
    }

    /** A class selector that a class must meet, in place of the one before. */
    protected void addClassSelector(AbstractInstrumentationFilter classSelector) {
        setFilter(classSelector);
    }

    /** A further condition on the arguments of each selected method. */
    protected void addArgumentSelector(final ArgumentSelector argumentSelector) {
        filters.add(new MethodSelector() {
            public boolean matches(ClassEvent event, CallInfo callInfo) {
                return argumentSelector.matches(callInfo.getMethod());
            }
        });
    }

    /** A further condition that each selected method must meet. */
    protected void addMethodSelector(MethodSelector methodSelector) {
        addFilter(methodSelector);
    }

    /** The method matcher, in place of the one before. */
    protected void addInterceptor(BaseInterceptor methodMatcher) {
        setMethodMatcher(methodMatcher);
    }

    /** A further selector: of the classes by their name, of the methods, or of the arguments, by its kind. */
    public void addMatcher(final CallSite classSelector) {
        addClassSelector(new AbstractInstrumentationFilter() {
            public boolean matches(ClassEvent event) {
                return classSelector.matches(event);
            }
        });
    }

    public void addMatcher(MethodSelector methodSelector) {
        addMethodSelector(methodSelector);
    }

    public void addMatcher(ArgumentSelector argumentSelector) {
        addArgumentSelector(argumentSelector);
    }

    /** Tells the listener of each class that this rule selects as the class loads. */
    public void addClassMatchListener(DiscoveryNotifier.Listener listener) {
        classMatchListeners.add(listener);
    }

    public List<DiscoveryNotifier.Listener> getClassMatchListeners() {
        return classMatchListeners;
    }
}
