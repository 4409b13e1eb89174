/*
 * Both static methods build a new InlineTransformer around the given interceptor on each call;
 * forInterceptor only calls create, so they behave the same.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Makes the inline transformer of an interceptor.
 */
public class InlineTransformerFactory {

    public static InlineTransformer create(AbstractInterceptor interceptor) {
        return new InlineTransformer(interceptor);
    }

    public static InlineTransformer forInterceptor(AbstractInterceptor interceptor) {
        return create(interceptor);
    }
}
