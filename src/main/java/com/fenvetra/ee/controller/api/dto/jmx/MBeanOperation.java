/*
 * Describes an MBean operation: the constructor fixes its name and description, and the parameters
 * and return type are set afterwards.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** An operation of an MBean. */
public class MBeanOperation {
    private String description;
    private String name;
    private MBeanOperationParameter[] parameters;
    private String returnType;

    public MBeanOperation(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void setParameters(MBeanOperationParameter[] parameters) {
        this.parameters = parameters;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    @Override
    public String toString() {
        // Prints the name alone, so two operations with the same name but different parameters
        // look identical in output.
        return name;
    }
}
