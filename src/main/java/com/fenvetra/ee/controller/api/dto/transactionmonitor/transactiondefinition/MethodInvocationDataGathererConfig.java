/*
 * Holds the settings for gathering one value from a method call: a position, a return-value flag,
 * a name, a gatherer type string and an object transformer. With no constructor defined, every
 * field starts at its Java default (false, null, 0) and is then set on its own through its setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** What to gather from a method invocation: an argument or the return value, and how to transform it. */
public class MethodInvocationDataGathererConfig {
    private boolean returnValue;
    private String gathererType;
    private String name;
    private ObjectDataTransformer objectDataTransformer;
    /**
     * Starts at 0 and is a plain int; this class does not check it against the method's parameter
     * count.
     */
    private int position;

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public String getName() {
        return name;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return objectDataTransformer;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isReturnValue() {
        return returnValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReturnValue(boolean returnValue) {
        this.returnValue = returnValue;
    }
}
