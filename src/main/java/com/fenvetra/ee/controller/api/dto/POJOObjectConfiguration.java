package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class POJOObjectConfiguration {
    private String classField;
    private String identifyingName;
    private String pojoMethod;
    private boolean constructor;
    private boolean method;
    private boolean staticField;

    public String getClassField() {
        return classField;
    }

    public String getIdentifyingName() {
        return identifyingName;
    }

    public String getPojoMethod() {
        return pojoMethod;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public boolean isMethod() {
        return method;
    }

    public boolean isStaticField() {
        return staticField;
    }
}
