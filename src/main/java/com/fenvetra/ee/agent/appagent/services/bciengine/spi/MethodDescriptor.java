package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;

/**
 * A method of a class being instrumented: its class, name, JVM descriptor, access and annotations.
 */
public class MethodDescriptor {
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final int access;
    private final List<AnnotationInfo> annotations;

    public MethodDescriptor(String className, String methodName, String descriptor, int access, List<AnnotationInfo> annotations) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.access = access;
        this.annotations = annotations;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /** Synthetic or bridge methods, made by the compiler. */
    public boolean isSynthetic() {
        return (access & (0x1000 | 0x0040)) != 0;
    }

    public List<AnnotationInfo> getAnnotations() {
        return annotations;
    }
}
