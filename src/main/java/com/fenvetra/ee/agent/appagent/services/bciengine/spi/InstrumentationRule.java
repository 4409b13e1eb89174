package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods of a name and JVM descriptor, or those that a signature selects.
 */
public class InstrumentationRule extends BaseInterceptor {
    private final MethodSignature signature;

    public InstrumentationRule(MethodSignature signature) {
        this.signature = signature;
    }

    /** @param parameterDescriptors the JVM descriptors of the parameters, in order */
    public InstrumentationRule(String name, String returnDescriptor, String[] parameterDescriptors) {
        StringBuilder descriptor = new StringBuilder("(");
        for (String parameter : parameterDescriptors) {
            descriptor.append(parameter);
        }
        this.signature = new MethodSignature(name, descriptor.append(')').append(returnDescriptor).toString());
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        return signature.isInstrumentable(methodDescriptor);
    }
}
