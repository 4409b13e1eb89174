package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class ObjectDataTransformer {
    private int fieldName;
    private int objectStateGetterMethods;
    private int transformerType;
    private String userDefinedName;

    public int getFieldName() {
        return fieldName;
    }

    public int getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public int getTransformerType() {
        return transformerType;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }
}
