/*
 * Holds one operation parameter's name, description and type, all fixed in the constructor.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** A parameter of an MBean operation. */
public class MBeanOperationParameter {
    private String type;
    private String description;
    private String name;

    public MBeanOperationParameter(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }
}
