package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the class of the given name, internal (a/b/C) or dotted.
 */
public class ClassNameHook extends AbstractInstrumentationFilter {
    private final String className;

    public ClassNameHook(String className) {
        this.className = TypeNames.normalize(className);
    }

    public boolean matches(ClassEvent event) {
        return className.equals(event.getClassName());
    }
}
