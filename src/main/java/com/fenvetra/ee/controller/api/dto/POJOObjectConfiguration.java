/*
 * Names an object to monitor and how to reach it: a class's static field, a method or a
 * constructor, with one flag for each route and an identifying name. The three flags are
 * independent booleans, so nothing here stops several or none from being true.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** An object to monitor, reached through a static field, a method or a constructor. */
public class POJOObjectConfiguration {
    private ClassFieldDefinition classField;
    private String identifyingName;
    private POJOMethodDefinition pojoMethod;
    private boolean constructor;
    private boolean method;
    private boolean staticField;

    public ClassFieldDefinition getClassField() {
        return classField;
    }

    public String getIdentifyingName() {
        return identifyingName;
    }

    public POJOMethodDefinition getPojoMethod() {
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
