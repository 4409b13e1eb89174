package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Which classes and which of their methods an interceptor is bound to. This base matches the
 * class by exact name; its subclasses widen the class match.
 */
public class InterceptorRule {
    protected final String className;
    protected final BaseInterceptor methodMatcher;

    /** @param methodMatcher the method selector; null selects every method */
    public InterceptorRule(String className, BaseInterceptor methodMatcher) {
        this.className = TypeNames.normalize(className);
        this.methodMatcher = methodMatcher;
    }

    public String getClassName() {
        return className;
    }

    public String getKey() {
        return className;
    }

    public boolean matchesClass(ClassEvent event) {
        return className.equals(event.getClassName());
    }

    public boolean matchesMethod(MethodDescriptor method) {
        return methodMatcher == null || methodMatcher.isInstrumentable(method);
    }
}
