package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeNames;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The methods of a class that field capture instruments: its constructors, and its other methods while the class
 * is one of the capture classes that the controller names (all classes while it names none).
 */
public class CaptureRuleSet extends BaseInterceptor {
    private static volatile Set<String> captureClasses = Collections.emptySet();

    private final boolean constructors;
    private final boolean methods;

    public CaptureRuleSet(boolean constructors, boolean methods) {
        this.constructors = constructors;
        this.methods = methods;
    }

    /** The classes, by dotted name, whose methods besides the constructors are captured. */
    public static void register(Set<String> classNames) {
        captureClasses = new HashSet<String>(classNames);
    }

    public boolean isInstrumentable(MethodDescriptor method) {
        if (method.isSynthetic() || "<clinit>".equals(method.getMethodName())) {
            return false;
        }
        if ("<init>".equals(method.getMethodName())) {
            return constructors;
        }
        Set<String> classes = captureClasses;
        return methods && (classes.isEmpty() || classes.contains(TypeNames.normalize(method.getClassName())));
    }
}
