/*
 * Each public create overload passes null for the fields it does not take: properties, entities or
 * string data. All of them funnel into one private create, which copies every argument onto a new
 * ApplicationDiagnosticData, so each call returns a new object. None of the overloads check or
 * change their arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.util.Map;

/**
 * Builds the diagnostic data (an error, a stack trace, a service endpoint problem, a tracked object, a thread
 * task) that the agent registers with the controller; the key is what the controller's answer is keyed by.
 */
public final class DiagnosticDataFactory {

    /**
     * Static factory only; no instances.
     */
    private DiagnosticDataFactory() {
    }

    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type) {
        // Properties, entities and data are all left null.
        return create(key, name, description, type, null, null, null);
    }

    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type, Map<String, String> properties) {
        // Carries only properties; entities and data are null.
        return create(key, name, description, type, properties, null, null);
    }

    /**
     * This overload and the Map one below differ only in their last parameter type, so a bare null
     * literal there will not compile; it must be cast to String or Map.
     */
    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type, EntityDefinition[] entities, String data) {
        return create(key, name, description, type, null, entities, data);
    }

    /** Diagnostic data about the entities, carrying its details (a stack trace's, see StackTraceSerializer). */
    public static ApplicationDiagnosticData create(String key, String name, String description,
                                                   ApplicationDiagnosticDataType type, EntityDefinition[] entities,
                                                   Map<String, String> details) {
        // The details map goes into the properties slot, and the string data stays null.
        return create(key, name, description, type, details, entities, null);
    }

    /**
     * Copies each argument through its setter, nulls included.
     */
    private static ApplicationDiagnosticData create(String key, String name, String description,
                                                    ApplicationDiagnosticDataType type, Map<String, String> properties,
                                                    EntityDefinition[] entities, String data) {
        ApplicationDiagnosticData diagnosticData = new ApplicationDiagnosticData();
        diagnosticData.setKey(key);
        diagnosticData.setName(name);
        diagnosticData.setDescription(description);
        diagnosticData.setType(type);
        diagnosticData.setProperties(properties);
        diagnosticData.setEntityDefinitions(entities);
        diagnosticData.setData(data);
        return diagnosticData;
    }
}
