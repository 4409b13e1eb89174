package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Instruments every method that the rule's other selectors select.
 */
public class DefaultInterceptor extends BaseInterceptor {

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        return true;
    }
}
