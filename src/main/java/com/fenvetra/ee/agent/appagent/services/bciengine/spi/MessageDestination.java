package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods that a method selector selects and that a filter lets through.
 */
public class MessageDestination extends BaseInterceptor {

    private final BaseInterceptor methodMatcher;
    private final BaseInterceptor filter;

    public MessageDestination(BaseInterceptor methodMatcher, BaseInterceptor filter) {
        this.methodMatcher = methodMatcher;
        this.filter = filter;
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        return methodMatcher.isInstrumentable(methodDescriptor) && filter.isInstrumentable(methodDescriptor);
    }
}
