/*
 * Holds the settings that turn a gathered object into a value: a transformer type string, a chain
 * of getter names, a field name and a user-defined name. The constructor sets only the type and
 * the getter chain, and userDefinedName has its own setter. Nothing here assigns fieldName, so it
 * stays null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** How a gathered object is turned into a value: a field, a getter chain or its string. */
public class ObjectDataTransformer {
    private String fieldName;
    private String[] objectStateGetterMethods;
    private String transformerType;
    private String userDefinedName;

    public ObjectDataTransformer(String transformerType, String[] objectStateGetterMethods) {
        this.transformerType = transformerType;
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String[] getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public String getTransformerType() {
        return transformerType;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }

    public void setUserDefinedName(String userDefinedName) {
        this.userDefinedName = userDefinedName;
    }
}
