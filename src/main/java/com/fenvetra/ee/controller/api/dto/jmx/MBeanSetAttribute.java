package com.fenvetra.ee.controller.api.dto.jmx;

/** TODO */
public class MBeanSetAttribute {
    private String attributeName;
    private int objectName;
    private String value;

    public String getAttributeName() {
        return attributeName;
    }

    public int getObjectName() {
        return objectName;
    }

    public String getValue() {
        return value;
    }
}
