package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the classes that a rule instruments, from what is known of a class as it loads.
 */
public abstract class AbstractInstrumentationFilter {

    public abstract boolean matches(ClassEvent event);
}
