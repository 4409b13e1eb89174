/*
 * Returns one MBean as the result of a transient operation: its object name, its attributes with
 * their values, and its operations. toString renders the attribute and operation arrays through
 * their own toString methods.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/** An MBean with its attributes and operations. */
public class MBean implements ITransientOperationResult {
    private String objectName;
    private MBeanAttribute[] attributes;
    /**
     * Set separately from attributes, so it can disagree with whether that array is null or empty.
     */
    private boolean attributesPresent;
    private MBeanOperation[] operations;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public void setAttributesPresent(boolean attributesPresent) {
        this.attributesPresent = attributesPresent;
    }

    public void setOperations(MBeanOperation[] operations) {
        this.operations = operations;
    }

    @Override
    public String toString() {
        // With object name "d:type=T", one attribute Count=5 and a null operations array, this
        // gives "d:type=T[Count=5] operations null".
        return objectName + java.util.Arrays.toString(attributes) + " operations " + java.util.Arrays.toString(operations);
    }
}
