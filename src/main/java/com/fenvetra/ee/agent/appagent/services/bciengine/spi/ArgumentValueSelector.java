package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods whose argument list, as written in their descriptor between the
 * parentheses, is the given text.
 */
public class ArgumentValueSelector extends ArgumentSelector {
    private final String arguments;

    public ArgumentValueSelector(String arguments) {
        this.arguments = arguments;
    }

    public boolean matches(MethodDescriptor method) {
        String descriptor = method.getDescriptor();
        int end = descriptor.indexOf(')');
        return end > 0 && arguments.equals(descriptor.substring(1, end));
    }
}
