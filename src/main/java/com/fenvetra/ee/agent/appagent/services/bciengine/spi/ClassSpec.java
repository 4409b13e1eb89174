package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class of the given name, internal or dotted, for a call listener.
 */
public class ClassSpec extends CallSite {
    protected final String className;

    public ClassSpec(String className) {
        this.className = TypeNames.normalize(className);
    }

    public boolean matches(ClassEvent event) {
        return className.equals(event.getClassName());
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && className.equals(((ClassSpec) o).className);
    }

    public int hashCode() {
        return className.hashCode();
    }
}
