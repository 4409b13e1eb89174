/*
 * Unions two method selectors, so a method is instrumented when either one selects it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The methods that either of two selectors selects.
 */
public class CompositeMatchSpec extends BaseInterceptor {
    private final BaseInterceptor first;
    private final BaseInterceptor second;

    public CompositeMatchSpec(BaseInterceptor first, BaseInterceptor second) {
        this.first = first;
        this.second = second;
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        // Short-circuits: when first selects the method, second is not asked; the order changes
        // only the cost, never the result.
        return first.isInstrumentable(methodDescriptor) || second.isInstrumentable(methodDescriptor);
    }
}
