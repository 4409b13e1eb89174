package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class MethodInvocationDataGathererConfig {
    private String gathererType;
    private int name;
    private ObjectDataTransformer objectDataTransformer;
    private int position;

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public int getName() {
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
}
