/*
 * Carries the parameters of a transient operation that sets one attribute on a named MBean.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/** A request to set an MBean attribute. */
public class MBeanSetAttribute implements ITransientOperationParameters {
    private String attributeName;
    private String objectName;
    /**
     * The new value is always held as text, whatever the attribute's declared type.
     */
    private String value;

    public String getAttributeName() {
        return attributeName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getValue() {
        return value;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
