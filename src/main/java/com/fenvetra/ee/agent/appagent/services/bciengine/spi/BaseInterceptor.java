package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods of a matched class that a rule instruments.
 */
public abstract class BaseInterceptor {

    public abstract boolean isInstrumentable(MethodDescriptor methodDescriptor);
}
