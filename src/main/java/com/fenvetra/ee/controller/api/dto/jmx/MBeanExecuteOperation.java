/*
 * Carries the parameters of a transient operation that invokes an MBean operation: the target
 * object name, the operation name, the argument values and the signature type names.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/** A request to invoke an MBean operation. */
public class MBeanExecuteOperation implements ITransientOperationParameters {
    private String objectName;
    private String operationName;
    /**
     * Params and signature are two separate arrays; nothing here checks that they have the same
     * length or the same order.
     */
    private Object[] params;
    private String[] signature;

    public String getObjectName() {
        return objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public Object[] getParams() {
        return params;
    }

    public String[] getSignature() {
        return signature;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public void setSignature(String[] signature) {
        this.signature = signature;
    }
}
