package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;
import java.util.regex.Pattern;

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

    /** Whether the method carries the annotation of the given type name. */
    public boolean hasMarker(String annotationName) {
        for (AnnotationInfo annotation : annotations) {
            if (annotation.getTypeName().equals(TypeNames.normalize(annotationName))) {
                return true;
            }
        }
        return false;
    }

    /** Whether class.method, by dotted class name, fits the pattern, where '*' stands for any run of characters. */
    public boolean matchesPattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return (TypeNames.normalize(className) + "." + methodName).matches(regex.toString());
    }
}
