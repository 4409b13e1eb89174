/*
 * Defines one custom exit point: the instrumented method and its gatherers inside an
 * InstrumentationPoint, separate identifier gatherers, an id, a name, a type string and two flags.
 * Most fields have both a getter and a setter. turboExit and useCustomExitNameAsIdentifier are
 * read-only, and exitPointDefinitionId has only a setter.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/** A custom exit point: where it is instrumented and how it is named. */
public class CustomExitPointDefinition {
    /**
     * These are kept apart from the gatherers held by instrumentationPoint; the array is stored
     * and returned by reference.
     */
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;
    private long id;
    private InstrumentationPoint instrumentationPoint;
    private String name;
    /**
     * The type is free text rather than an enum, so any string is accepted and nothing checks it
     * here.
     */
    private String type;
    private boolean turboExit;
    private boolean useCustomExitNameAsIdentifier;
    private String exitPointDefinitionId;

    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public void setExitPointIdentifiers(MethodInvocationDataGathererConfig[] exitPointIdentifiers) {
        this.exitPointIdentifiers = exitPointIdentifiers;
    }

    public long getId() {
        return id;
    }

    public InstrumentationPoint getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public String getName() {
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

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInstrumentationPoint(InstrumentationPoint instrumentationPoint) {
        this.instrumentationPoint = instrumentationPoint;
    }
}
