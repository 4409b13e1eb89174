package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the classes that the class-name hook selects.
 */
public class ClassNameSelector extends AbstractInstrumentationFilter {
    private final ClassNameHook hook;

    public ClassNameSelector(ClassNameHook hook) {
        this.hook = hook;
    }

    public boolean matches(ClassEvent event) {
        return hook.matches(event);
    }
}
