package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects methods by their arguments.
 */
public abstract class ArgumentSelector {

    public abstract boolean matches(MethodDescriptor method);
}
