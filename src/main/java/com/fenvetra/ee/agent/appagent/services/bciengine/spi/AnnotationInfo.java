package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * An annotation on a class or method being instrumented.
 */
public class AnnotationInfo {
    private final String typeName;

    /** @param typeName the annotation's dotted type name */
    public AnnotationInfo(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getName() {
        return typeName;
    }
}
