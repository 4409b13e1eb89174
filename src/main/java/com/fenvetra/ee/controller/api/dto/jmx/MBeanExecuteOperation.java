package com.fenvetra.ee.controller.api.dto.jmx;

/** TODO */
public class MBeanExecuteOperation {
    private int objectName;
    private String operationName;
    private Object[] params;
    private String[] signature;

    public int getObjectName() {
        return objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    public Object[] getParams() {
        return params;
    }

    public String[] getSignature() {
        return signature;
    }
}
