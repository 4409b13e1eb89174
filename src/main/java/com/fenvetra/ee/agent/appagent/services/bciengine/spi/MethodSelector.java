package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods of a selected class that a rule instruments.
 */
public abstract class MethodSelector {

    public abstract boolean matches(ClassEvent event, CallInfo callInfo);
}
