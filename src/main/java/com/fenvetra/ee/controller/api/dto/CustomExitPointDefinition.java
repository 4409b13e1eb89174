package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class CustomExitPointDefinition {
    private String exitPointIdentifiers;
    private long id;
    private String instrumentationPoint;
    private int name;
    private String type;
    private boolean turboExit;
    private boolean useCustomExitNameAsIdentifier;
    private String exitPointDefinitionId;

    public String getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public void setExitPointIdentifiers(String exitPointIdentifiers) {
        this.exitPointIdentifiers = exitPointIdentifiers;
    }

    public long getId() {
        return id;
    }

    public String getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public int getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isTurboExit() {
        return turboExit;
    }

    public boolean isUseCustomExitNameAsIdentifier() {
        return useCustomExitNameAsIdentifier;
    }

    public void setExitPointDefinitionId(String exitPointDefinitionId) {
        this.exitPointDefinitionId = exitPointDefinitionId;
    }
}
