package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method condition under a name, such as that of the match point it serves; subclasses narrow
 * what it accepts.
 */
public class NamedMatchRule extends MethodSelector {
    private final String name;

    public NamedMatchRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        return accepts(event, callInfo, callInfo.getMethod());
    }

    public boolean accepts(ClassEvent event, CallInfo callInfo, MethodDescriptor method) {
        return true;
    }
}
