package com.fenvetra.ee.controller.api.dto;

/** A static field of a class. */
public class ClassFieldDefinition {
    private String className;
    private String staticFieldName;

    public String getClassName() {
        return className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }
}
