package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class of the given name and every class that extends or implements it, for a call listener.
 */
public class ClassHierarchySpec extends ClassSpec {

    public ClassHierarchySpec(String className) {
        super(className);
    }

    public boolean matches(ClassEvent event) {
        return super.matches(event) || event.getSupertypes().contains(className);
    }
}
