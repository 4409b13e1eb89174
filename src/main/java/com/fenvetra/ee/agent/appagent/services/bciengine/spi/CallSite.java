package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Names the classes that a call listener hears of.
 */
public abstract class CallSite {

    public abstract boolean matches(ClassEvent event);
}
